/*
 * Serves the log lines held by the Statistics singleton at _/statistics/log, working the same way
 * as ErrorsService. GET turns the report's log list into rows through LogMessageToResultRow and
 * streams them as JSON. The output is formatted by the parameters of the request's Accept header.
 * DELETE clears the stored logging and answers with no content.
 */
package oracle.dbtools.rt.statistics;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import oracle.dbtools.apex.statistics.Statistics;
import oracle.dbtools.common.query.ResultRow;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.util.Collections;
import oracle.dbtools.common.util.Iterators;
import oracle.dbtools.json.JSONOptions;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.json.query.JSONQueryStream;
import oracle.dbtools.rt.web.AcceptFormatting;
import oracle.dbtools.rt.web.ContentTypes;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.rt.web.HttpMethod;
import oracle.dbtools.rt.web.HttpResources;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.RequestHandler;
import oracle.dbtools.rt.web.RequestHandlerMetaData;
import oracle.dbtools.rt.web.ResourceDispatcher;

@Service(provides = { ResourceDispatcher.class })
public class LogService extends RequestHandler
{
  public LogService()
  {
    super(META_DATA);
  }

  protected Entity delete(final RequestEntity request) throws IOException
  {
    Statistics.getInstance().clearLogging();
    return HttpResources.NO_CONTENT;
  }

  protected Entity get(final RequestEntity request) throws IOException
  {
    final AcceptFormatting contentFormatting = AcceptFormatting.contentFormatting(request);
    final JSONOptions options = JSONOptions.configure(contentFormatting.parameters());
    final Statistics.Report report = Statistics.getInstance().getReport();
    final List<String> logs = report.getLogs();
    // Iterates the log list from last element to first, so rows appear in reverse of stored order.
    final Iterator<ResultRow> rows = asResultRows(Collections.reverseIterator(logs));

    // JSONQueryStream renders the rows with an explicit JSON content type header.
    return entity(new JSONQueryStream(rows, options), headers(HttpHeader.CONTENT_TYPE, ContentTypes.JSON));
  }

  private Iterator<ResultRow> asResultRows(final Iterator<String> errors)
  {
    return Iterators.transform(errors, LOGS_TO_ROWS);
  }

  // Shared across requests because the transformer has no fields.
  private static final LogMessageToResultRow LOGS_TO_ROWS = new LogMessageToResultRow();

  // Ties the handler to its path; StatisticsService links here through LOG_PATH.
  public static final RequestHandlerMetaData META_DATA    = secureService("_/statistics/log", HttpMethod.GET);

}
