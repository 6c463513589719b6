/*
 * Wraps a log line in a one-column result row named message, for LogService to stream as JSON.
 */
package oracle.dbtools.rt.statistics;

import oracle.dbtools.common.query.ResultRow;
import oracle.dbtools.common.query.ResultRows;
import oracle.dbtools.common.util.Transform;

class LogMessageToResultRow implements Transform<String, ResultRow>
{
  public ResultRow apply(final String message)
  {
    return ResultRows.row(FIELDS, new Object[] { message });
  }

  private static final String[] FIELDS = { "message" };
}
