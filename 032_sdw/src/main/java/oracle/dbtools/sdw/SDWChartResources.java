/*
 * Serves the HTML page behind chart links and fills in share metadata (URL, title, description,
 * og_image) when the requested chart exists. doGet first rejects the request unless all three
 * feature flags are on, then redirects the bare UI base path, and otherwise hands off to
 * serviceChartTemplate. That method loads the localized index.html template for the matched path
 * and splices in a fragment from getSubsitutedMeta. The fragment is rendered from
 * chart_template.html with values from getModuleInfo, which looks up the chart's module by the
 * "name" request parameter on the injected connection.
 */
package oracle.dbtools.sdw;

import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.locale.Localization;
import oracle.dbtools.common.resources.Resources;
import oracle.dbtools.common.resources.ResourcesContainer;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.Statements;
import oracle.dbtools.common.stmt.jdbc.BindableQuery;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.common.tash.TashResources;
import oracle.dbtools.common.tash.TashTemplate;
import oracle.dbtools.common.util.AssociativeArrays;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.http.errors.DisabledException;
import oracle.dbtools.http.errors.MovedPermanentlyException;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.http.errors.jdbc.JDBCServletResponseExceptions;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.io.IOStreams;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;
import oracle.dbtools.sdw.resources.SDWStaticResources;

@Provides
@Dispatches(@PathTemplate(name = "chart", value = "/_sdw/charts/", overlaps = true))
public class SDWChartResources extends HttpServletBase {

    private final PathTemplates pathTemplates;
    private final ResourcesContainer res;
    private final Log log;
    private final IOStreams streams;
    private final Connection conn;
    private final JDBCStatements jdbc;    
    private final Statement module;
    private final boolean allDependenciesEnabled;
    /**
     * Appended to the part of the request URL before /_sdw/ to build the og_image URL.
     */
    private static final String PNG_SUFFIX = "/_sdw/css/images/logos/AppDev_SQL-Developer-Web_detailed.png";
    private static final String DEFAULT_NAME = "Database Actions Chart";
    private static final String DEFAULT_DESCRIPTION = "Click to open this chart.";
    private static final String CHART_PREFIX = "com.oracle.dbtools.chart.";
    /**
     * The bound name is appended to the prefix, so name=sales looks up the module
     * com.oracle.dbtools.chart.sales.
     */
    private static final String MODULE =
        "select m.name, m.comments" +
        " from user_ords_modules m" +
        " where m.name = 'com.oracle.dbtools.chart.' || :name";
    
    private static final String SDW_UI_BASE = "/_sdw/";
    private static final String SDW_LANDING = "../sql-developer";
    
    private static final long serialVersionUID = -3199046291699191015L;

    @Inject
    SDWChartResources(SDWStaticResources resources,
                      PathTemplates pathTemplates,
                      IOStreams streams,
                      Log log,
                      @Named("ords") Connection conn,
                      JDBCStatements jdbc,
                      Statements stmts,
                      @Named("feature.sdw") Boolean sdwEnabled,
                      @Named("restEnabledSql.active") Boolean restSQLEnabled,
                      @Named("database.api.enabled") Boolean databaseAPIEnabled) {
        // Underlying resource
        res = ResourcesContainer.builder(resources).base("/").build();
        this.pathTemplates = pathTemplates;
        this.log = log;
        this.streams = streams;
        this.conn = conn;
        this.jdbc = jdbc;
        // Built once in the constructor and reused by every request; only the "name" bind value
        // changes per lookup.
        this.module = (Statement) stmts.
                query().
                append(MODULE).
                parameter("name", String.class).
                build();
        // Each Boolean is unboxed, so the servlet works only when the feature, REST-enabled SQL
        // and database API flags are all true.
        this.allDependenciesEnabled = sdwEnabled && restSQLEnabled && databaseAPIEnabled;
    }


    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // Checked before any path handling, so a disabled feature fails every GET the same way.
        if (!allDependenciesEnabled) {
            throw new DisabledException();
        }
        
        String requestContextPath = "/ords/resteasy";
        requestContextPath = "/ords";
        String servletContextPath = getServletContext().getContextPath();

        UriRequest uri = UriRequest.builder(req).build();
        // Only this value is compared below: the context path as UriRequest resolves it for this
        // request.
        requestContextPath = uri.getContextPath();

        // Requests for the bare UI base under the servlet's own context path
        // are redirected to the landing page.
        if (SDW_UI_BASE.equals(uri.getPathInfo()) &&
            servletContextPath.equals(requestContextPath)) {
            // The relative target resolves against the request URL, so .../_sdw/ is sent to
            // .../sql-developer.
            throw new MovedPermanentlyException(SDW_LANDING);
        }

        // Every other path under the chart template gets the chart page.
        serviceChartTemplate(req, resp);
    }

    /**
     * Returns the rendered meta fragment, or an empty string when no module matches the requested
     * name.
     */
    private String getSubsitutedMeta(HttpServletRequest req) throws IOException, ServletResponseException {
        
        // Supported localizations
        Localization localization = Localization.choose(req);
        Resources resources = localization.resources(this.res);
        TashResources templates = new TashResources(this.log, resources);

        // How did we get to this template (servlet)?

        PathTemplateMatch match = this.pathTemplates.matchedTemplate(req);

        // Map that dispatch to a template name
        String pattern = match.pattern().replace(SDW_UI_BASE, "") + "chart_template.html";
        // For the pattern /_sdw/charts/, removing /_sdw/ gives charts/, so the template loaded is
        // charts/chart_template.html.
        TashTemplate template = templates.template(pattern);

        AssociativeArrays.Builder<String, String> params = AssociativeArrays.builder();

        String requestURL = req.getRequestURL().toString();

        String queryParams = req.getQueryString();
        // The query string is put back with its "?" so chart_uri reproduces the full URL the
        // client asked for.
        if (null != queryParams) {        
            queryParams = "?" + queryParams;
        } else {
            queryParams = "";
        }

        String chartUri = requestURL + queryParams;
        // For a request URL whose path is /ords/_sdw/charts/, the scheme, host and /ords are kept
        // and PNG_SUFFIX is appended.
        String ogImage = requestURL.substring(0, requestURL.indexOf(SDW_UI_BASE)) + PNG_SUFFIX;

        // getParameter returns null when the parameter is absent, and that value is bound as
        // given.
        String moduleName = req.getParameter("name");
        Pair<String, String> moduleInfo = getModuleInfo(moduleName);

        // If moduleInfo is null, it means a chart with the given name doesn't exist and so no need to substitute meta
        // values
        if (null != moduleInfo) {
            // These keys must match the placeholder names used in chart_template.html.
            params.add("chart_uri", chartUri);
            params.add("title", moduleInfo.first());
            params.add("description", moduleInfo.second());
            params.add("og_image", ogImage);
            return template.render(params.build());
        }
        return "";
    }

    /**
     * Writes the localized index.html with its {{meta}} placeholder replaced by the fragment,
     * which is empty when the chart is not found.
     */
    private void serviceChartTemplate(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletResponseException {

        // Supported localizations
        Localization localization = Localization.choose(req);
        Resources resources = localization.resources(this.res);
        TashResources templates = new TashResources(this.log, resources);

        // How did we get to this template (servlet)?

        PathTemplateMatch match = this.pathTemplates.matchedTemplate(req);

        // Map that dispatch to a template name
        String pattern = match.pattern().replace(SDW_UI_BASE, "") + "index.html";
        TashTemplate template = templates.template(pattern);
        AssociativeArrays.Builder<String, String> params = AssociativeArrays.builder();
        // The fragment is computed before the page is written, so a lookup failure raises its
        // exception before any output is sent.
        String metaText = getSubsitutedMeta(req);
        params.add("meta", metaText);
        // Render the variables into the template
        String html = template.toString().replace("{{meta}}", metaText);

        StringReader text = new StringReader(html);
        // The content type is set before getWriter is called, as the servlet API requires for it
        // to apply.
        resp.setContentType("text/html");

        // Finally render the template
        this.streams.copy(text, resp.getWriter());
        // Commits the response once the whole page has been copied.
        resp.flushBuffer();
    }
     
    /**
     * Returns null when no row matches. Otherwise it returns DEFAULT_NAME plus " - " plus the
     * module name without the prefix (NAME com.oracle.dbtools.chart.sales gives DEFAULT_NAME + " -
     * sales"), together with DEFAULT_DESCRIPTION. The comments column is not read.
     */
    private Pair<String, String> getModuleInfo (String moduleName) throws ServletResponseException {
        
        String name = DEFAULT_NAME;        
        String description = DEFAULT_DESCRIPTION;        

        try
            (BindableQuery query = this.jdbc.query(this.conn, this.module);) {
            ImmutableMap<String, Object> parameters =
                    Immutables.maps().
                        builder().
                            add("name", moduleName).
                        build();
            query.bind(parameters);
            try (ResultSet rs = query.executeQuery()) {
                if (rs.next()) {
                    name  = rs.getString("NAME");
                    name = DEFAULT_NAME + " - " + name.replace(CHART_PREFIX, "");
                }
                else {
                    return null;
                }
            }
        }
        catch (SQLException e) {
            // Database errors are turned into a servlet response exception instead of escaping as
            // SQLException.
            throw JDBCServletResponseExceptions.handle(e);
        }
        return Pair.pair(name, description);
    }
    
}
