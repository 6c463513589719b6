/*
 * Servlet that serves the process-wide Statistics singleton as JSON under three path templates,
 * and only to callers holding the configurations privilege. Each handler first resolves which
 * named template matched, then branches on that name. A GET handler takes a fresh Report snapshot
 * from Statistics and streams it through a JSONWriter, so counters and lists are read once and do
 * not change while the response is written. DELETE empties either the error list or the log list
 * in the singleton, and later snapshots see the empty lists.
 */
package oracle.dbtools.apex.statistics;

import java.io.IOException;
import java.math.BigDecimal;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Timestamps;
import oracle.dbtools.http.errors.MethodNotAllowedException;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.http.annotations.RequiresPrivilege;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;

@Provides(HttpServlet.class)
@Dispatches({
    @PathTemplate(name = "statistics", value = "/_/statistics/", methods = "GET"),
    @PathTemplate(name = "errors", value = "/_/statistics/errors", methods = { "GET", "DELETE" }),
    @PathTemplate(name = "log", value = "/_/statistics/log", methods = { "GET", "DELETE" })
})
@RequiresPrivilege("oracle.dbtools.auth.privileges.builtin.Configurations")
public class ModApexStats extends HttpServlet {

    // Factory for the JSON writers that each render method wraps around the response writer.
    private final JSONStreams json;
    // Resolves the incoming request to one of the templates declared above; the template name
    // drives both dispatch switches.
    private final PathTemplates routes;
    private static final long serialVersionUID = 2153081302319159066L;

    // Both collaborators are supplied by the plugin injector; the servlet keeps no other state.
    @Inject
    ModApexStats(PathTemplates routes, JSONStreams json) {
        this.routes = routes;
        this.json = json;
    }

    @Override
    protected void doDelete(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Template names come from the declaration above, so only "statistics" reaches the default
        // branch.
        PathTemplateMatch match = routes.matchedTemplate(request);
        switch (match.name()) {
            case "errors":
                Statistics.getInstance().clearErrorMessages();
                // 204 sends no body; the cleared list starts refilling on the next finished
                // request.
                response.setStatus(204);
                break;
            case "log":
                Statistics.getInstance().clearLogging();
                response.setStatus(204);
                break;
            // The summary route is declared for GET only, so a DELETE there is refused and GET is
            // named as the allowed method.
            default:
                    throw new MethodNotAllowedException("GET");
        }
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        
        // The default branch covers the "statistics" template, the summary served at the
        // trailing-slash path.
        PathTemplateMatch match = routes.matchedTemplate(request);
        switch (match.name()) {
            case "errors":
                renderErrors(request, response);
                break;
            case "log":
                renderLog(request, response);
                break;
            default:
                renderStatistics(request, response);
                break;
        }
    }

    // Writes {"items":[...]} with one object per kept error. An empty list still yields
    // {"items":[]}.
    private void renderErrors(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Statistics.Report report = Statistics.getInstance().getReport(); 
        response.setContentType(ContentTypes.JSON.mediaType());
        try (JSONWriter jsonWriter = json.jsonWriter(response.getWriter())) {
            jsonWriter.startObject();
            jsonWriter.propertyName("items");
            jsonWriter.startArray();
            // Statistics appends new errors at the end and trims from the front, so reversing the
            // snapshot lists the newest error first.
            for (ErrorMessage error : Iterables.reverse(report.getErrors())) {
                jsonWriter.startObject();
                // The Date is turned into epoch milliseconds and formatted by Timestamps, the same
                // form used for report_time.
                jsonWriter.property("time_stamp", Timestamps.toString(error.getDate().getTime()));
                jsonWriter.property("message", error.getMessage());
                jsonWriter.endObject();
            }
            jsonWriter.endArray();
            jsonWriter.endObject();
        }

    }

    // Writes {"items":[...]} with one object per log entry. Each entry is the text cacheLogging
    // built, ending in "<br />", for example "DBTime 12 ms ProcessingTime 40 ms <br />".
    private void renderLog(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Statistics.Report report = Statistics.getInstance().getReport();
        response.setContentType(ContentTypes.JSON.mediaType());
        try (JSONWriter jsonwriter = json.jsonWriter(response.getWriter())) {
            jsonwriter.startObject();
            jsonwriter.propertyName("items");
            jsonwriter.startArray();
            // Reversed for the same reason as the error list: newest entry first.
            for (String msg : Iterables.reverse(report.getLogs())) {
                jsonwriter.startObject();
                jsonwriter.property("message", msg);
                jsonwriter.endObject();
            }

            jsonwriter.endArray();
            jsonwriter.endObject();
        }
    }

    // Writes one object holding the counters, the two timing summaries and the URIs of the errors
    // and log resources. All values come from a single Report, so they describe the same moment.
    private void renderStatistics(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Statistics.Report report = Statistics.getInstance().getReport();
        UriRequest uri = UriRequest.uriRequest(request);
        response.setContentType(ContentTypes.JSON.mediaType());
        try (JSONWriter jsonWriter = json.jsonWriter(response.getWriter())) {
            jsonWriter.startObject();
            // Uptime is emitted as plain milliseconds, while the report time is a formatted
            // timestamp.
            jsonWriter.property("report_time", Timestamps.toString(report.getReportTime()));
            jsonWriter.propertyName("uptime").value(report.getUptime());
            jsonWriter.propertyName("pages_served").value(report.getPagesServed());
            jsonWriter.propertyName("bytes_sent").value(report.getBytesSent());
            jsonWriter.propertyName("total_errors").value(report.getTotalErrors());
            jsonWriter.propertyName("total_files").value(report.getTotalFiles());
            jsonWriter.propertyName("security_cache_size").value(report.getSecurityCacheSize());
            jsonWriter.propertyName("security_cache_max_entries").value(report.getSecurityCacheMaxEntries());
            // Report uses -1 to mean there is no file cache. The shown Report always sets -1, so
            // these two properties are left out.
            if (report.getCacheSize() != -1) {
                jsonWriter.propertyName("cache_size").value(report.getCacheSize());
                jsonWriter.propertyName("cache_max_entries").value(report.getCacheMaxEntries());
            }
            jsonWriter.propertyName("active_requests").value(report.getActiveRequests());
            jsonWriter.propertyName("total_times");
            // timingsAsJson writes a nested object straight after the property name, so the name
            // must be written first.
            timingsAsJson(jsonWriter, report.getTotalTimes());
            jsonWriter.propertyName("db_times");
            timingsAsJson(jsonWriter, report.getDbTimes());
            // The links are resolved against the request's own URI. They point at the sibling
            // errors and log templates.
            jsonWriter.property("errors", uri.resolveLocation("errors"));
            jsonWriter.property("log", uri.resolveLocation("log"));
            jsonWriter.endObject();
        }
    }

    // Writes {"total","minimum","average","median","maximum"}. Average and median come from
    // Timings as BigDecimals already rounded to whole milliseconds, and all five are numbers. With
    // no recorded samples, minimum, median and maximum are 0.
    private void timingsAsJson(JSONWriter json, Statistics.Timings timings) {
        json.startObject();
        json.propertyName("total").value(new BigDecimal(timings.getTotal()).longValue());
        json.propertyName("minimum").value(new BigDecimal(timings.getMinimum()).doubleValue());
        json.propertyName("average").value(timings.getAverage().doubleValue());
        json.propertyName("median").value(timings.getMedian().doubleValue());
        json.propertyName("maximum").value(new BigDecimal(timings.getMaximum()).doubleValue());
        json.endObject();
    }
}
