/*
 * Maps one ErrorMessage to a two-column result row: time_stamp holds the error's date formatted by
 * Timestamps, and message holds its text, so ErrorsService can stream errors as JSON rows.
 */
package oracle.dbtools.rt.statistics;

import oracle.dbtools.apex.statistics.ErrorMessage;
import oracle.dbtools.common.query.ResultRow;
import oracle.dbtools.common.query.ResultRows;
import oracle.dbtools.common.util.Timestamps;
import oracle.dbtools.common.util.Transform;

class ErrorMessageToResultRow implements Transform<ErrorMessage, ResultRow>
{
  public ResultRow apply(final ErrorMessage error)
  {
    final String timeStamp = Timestamps.toString(error.getDate().getTime());
    final String message = error.getMessage();
    return ResultRows.row(FIELDS, new Object[] { timeStamp, message });
  }

  private static final String[] FIELDS = { "time_stamp", "message" };
}
