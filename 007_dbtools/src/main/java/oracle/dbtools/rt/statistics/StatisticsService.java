/*
 * Answers GET on _/statistics/ with one JSON object summarising the Statistics singleton's current
 * report. The object holds counters, cache sizes, timing summaries for total and database time,
 * and absolute links to the errors and log resources. Those links are resolved against the
 * request's base URI. The whole document is rendered to a string before it is returned as the
 * response body.
 */
package oracle.dbtools.rt.statistics;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URI;

import oracle.dbtools.apex.statistics.Statistics;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.common.util.Timestamps;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.json.JSONBuilder;
import oracle.dbtools.json.JSONOptions;
import oracle.dbtools.json.JSONValue;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.web.ContentTypes;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.rt.web.HttpMethod;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.RequestHandler;
import oracle.dbtools.rt.web.RequestHandlerMetaData;
import oracle.dbtools.rt.web.ResourceDispatcher;

@Service(provides = { ResourceDispatcher.class })
public class StatisticsService extends RequestHandler
{
  public StatisticsService()
  {
    super(META_DATA);
  }

  protected Entity get(final RequestEntity request) throws IOException
  {
    final Statistics.Report report = Statistics.getInstance().getReport();
    // The request base is needed so that the errors and log links are absolute and not relative.
    final URI base = URIs.create(request.base());
    final JSONBuilder json = reportAsJson(base, report);
    final String content = JSONBuilder.render(json.build());

    return entity(StreamCopy.toInputStream(content), headers(HttpHeader.CONTENT_TYPE, ContentTypes.JSON));
  }

  private JSONBuilder reportAsJson(final URI base, final Statistics.Report report)
  {
    final JSONBuilder json = JSONBuilder.o(JSONOptions.DEFAULT_JSON_OPTIONS);
    json.p("report_time", Timestamps.toString(report.getReportTime()));
    json.p("uptime", report.getUptime());
    json.p("pages_served", report.getPagesServed());
    json.p("bytes_sent", report.getBytesSent());
    json.p("total_errors", report.getTotalErrors());
    json.p("total_files", report.getTotalFiles());
    json.p("security_cache_size", report.getSecurityCacheSize());
    json.p("security_cache_max_entries", report.getSecurityCacheMaxEntries());
    // A cache size of -1 means no cache figures are reported, so both cache fields are left out of
    // the output.
    if (report.getCacheSize() != -1L)
    {
      json.p("cache_size", report.getCacheSize());
      json.p("cache_max_entries", report.getCacheMaxEntries());
    }
    json.p("active_requests", report.getActiveRequests());
    json.p("total_times", timingsAsJson(report.getTotalTimes()));
    json.p("db_times", timingsAsJson(report.getDbTimes()));

    // Resolves the relative paths against the base; a base ending "/ords/" gives
    // "/ords/_/statistics/errors".
    final URI errors = URIs.resolve(base, ERRORS_PATH);
    final URI logs = URIs.resolve(base, LOG_PATH);
    json.p("errors", errors);
    json.p("log", logs);

    return json;
  }

  private JSONValue<?> timingsAsJson(final Statistics.Timings timings)
  {
    final JSONBuilder json = JSONBuilder.o(JSONOptions.DEFAULT_JSON_OPTIONS);
    // Total goes through BigDecimal to a long, which drops any fraction, while minimum and maximum
    // become doubles; average and median are converted directly.
    json.p("total", new BigDecimal(timings.getTotal()).longValue());
    json.p("minimum", new BigDecimal(timings.getMinimum()).doubleValue());
    json.p("average", timings.getAverage().doubleValue());
    json.p("median", timings.getMedian().doubleValue());
    json.p("maximum", new BigDecimal(timings.getMaximum()).doubleValue());
    // Wrapped as a value so it nests as an object under total_times or db_times.
    return JSONBuilder.v(json);
  }

  public static final RequestHandlerMetaData META_DATA = secureService("_/statistics/", HttpMethod.GET);

  static final String                        PATH      = "_/statistics/";

  // Must match the path in ErrorsService.META_DATA, or the errors link in the report would point
  // nowhere.
  static final String                        ERRORS_PATH      = "_/statistics/errors";

  // Must match the path in LogService.META_DATA for the log link to reach that handler.
  static final String                        LOG_PATH      = "_/statistics/log";

}
