/*
 * Serves the error messages held by the Statistics singleton at _/statistics/errors. GET reads the
 * current report's error list and turns each entry into a row through ErrorMessageToResultRow. It
 * then streams the rows as JSON, shaped by the formatting parameters of the request's Accept
 * header. DELETE clears the stored error messages and answers with no content.
 */
package oracle.dbtools.rt.statistics;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import oracle.dbtools.apex.statistics.ErrorMessage;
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
public class ErrorsService extends RequestHandler
{
  public ErrorsService()
  {
    super(META_DATA);
  }

  protected Entity delete(final RequestEntity request) throws IOException
  {
    Statistics.getInstance().clearErrorMessages();
    return HttpResources.NO_CONTENT;
  }

  protected Entity get(final RequestEntity request) throws IOException
  {
    final AcceptFormatting contentFormatting = AcceptFormatting.contentFormatting(request);
    final JSONOptions options = JSONOptions.configure(contentFormatting.parameters());
    final Statistics.Report report = Statistics.getInstance().getReport();
    final List<ErrorMessage> errors = report.getErrors();
    // Walks the error list from its last element to its first, so the JSON rows come out in
    // reverse of stored order.
    final Iterator<ResultRow> rows = asResultRows(Collections.reverseIterator(errors));

    // The body is produced by JSONQueryStream from the row iterator, with an explicit JSON content
    // type header.
    return entity(new JSONQueryStream(rows, options), headers(HttpHeader.CONTENT_TYPE, ContentTypes.JSON));
  }

  private Iterator<ResultRow> asResultRows(final Iterator<ErrorMessage> errors)
  {
    return Iterators.transform(errors, ERRORS_TO_ROWS);
  }

  // One shared instance is enough because the transformer holds no state.
  private static final ErrorMessageToResultRow ERRORS_TO_ROWS = new ErrorMessageToResultRow();

  // Ties the handler to its path and HTTP method; StatisticsService links here through
  // ERRORS_PATH.
  public static final RequestHandlerMetaData   META_DATA      = secureService("_/statistics/errors", HttpMethod.GET);

}
