/*
 * Scores HTTP requests against the resource modules stored in the database, and passes serving to
 * a modules delegate that runs the chosen handler's generator. Every scoring call runs the
 * services query again, keeps the rows whose module prefix starts the request path, and groups
 * them by module into JDBCDispatchMetaData builders. Each row becomes one handler, with a page
 * size of 25, the pagination strategy of its source type and the configured pre-hook. The built
 * modules go to a DispatchableChooser, and its score is returned.
 */
package oracle.dbtools.rest.resource.jdbc;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.dispatch.ChosenDispatcher;
import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.dispatch.DispatchableChooser;
import oracle.dbtools.http.dispatch.hooks.DispatchHook;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.http.servlet.DispatchableServletBase;
import oracle.dbtools.http.servlet.DispatchableServletDependencies;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.pagination.PaginationMetadata;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.ResourceGenerators;
import oracle.dbtools.rest.resource.jdbc.hooks.JDBCDispatchHooks;
import oracle.dbtools.rest.resource.modules.ModulesDispatcherDelegate;
import oracle.dbtools.rest.resource.modules.ResourceModulePatterns;
import oracle.dbtools.rest.resource.pagination.impl.PaginationMetadataImpl;
import oracle.dbtools.rest.settings.RESTfulServicesSettings;

/**
 * Dispatches to the resource modules defined in the database for the schema the request is mapped
 * to: the published modules whose URI prefix starts the request path are read from
 * USER_ORDS_SERVICES and scored; the chosen handler's generator answers. The
 * {@link oracle.dbtools.rest.resource.cache.CachedResourceDispatcher} keeps the modules chosen.
 */
@Provides(JDBCResourceDispatcher.class)
public class JDBCResourceDispatcher extends DispatchableServletBase {

    /** Items per page of a module's handlers: the schema's tables hold no page size. */
    static final int DEFAULT_PAGE_SIZE = 25;

    private static final long serialVersionUID = 1L;

    /**
     * Only published rows are read, ordered by module, template and handler, so modules and their
     * handlers are built in a stable order.
     */
    private static final String SERVICES = "select s.module_id, s.base_path, s.template_id, s.uri_template,\n"
            + "       s.handler_id, s.method, s.source_type, s.source\n"
            + "  from user_ords_services s\n"
            + " where s.status = 'PUBLISHED'\n"
            + " order by s.module_id, s.template_id, s.handler_id";

    /**
     * The connection named ords; every scoring call runs the services query on it.
     */
    private final Connection conn;
    private final ModulesDispatcherDelegate delegate;
    private final ResourceGenerators generators;
    private final Log log;
    private final ResourceModulePatterns patterns;
    private final DispatchHook hook;

    @Inject
    JDBCResourceDispatcher(DispatchableServletDependencies deps, ResourceGenerators generators,
            @Named("ords") Connection conn, ResourceModulePatterns patterns, Log log, JDBCDispatchHooks hooks,
            Configuration conf) {
        super(deps);
        this.conn = conn;
        this.generators = generators;
        this.patterns = patterns;
        this.log = log;
        this.delegate = new ModulesDispatcherDelegate(deps, generators);
        // A single hook, from the REST pre-hook setting, is given to every handler read.
        this.hook = hooks.dispatchHook(conf.get(RESTfulServicesSettings.REST_PRE_HOOK));
    }

    @Override
    public DispatchScore canDispatch(ServletRequest request) {
        // Requests that are not HTTP never score.
        if (!(request instanceof HttpServletRequest)) {
            return DispatchScore.CANNOT_DISPATCH;
        }
        // The request's path info is matched against each module prefix; a null path matches no
        // module.
        String path = UriRequest.uriRequest((HttpServletRequest) request).getPathInfo();
        List<JDBCDispatchMetaData> modules = modules(path);
        ChosenDispatcher<ServletRequest> chosen = new DispatchableChooser<ServletRequest>(log, modules).choose(request);
        return chosen.score();
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // Serving is done by the delegate built with the same servlet dependencies and generators.
        delegate.service(request, response);
    }

    /**
     * The published modules of the schema whose URI prefix starts the path.
     */
    private List<JDBCDispatchMetaData> modules(String path) {
        // Keyed by module id in first-seen order; since rows arrive ordered by module id, each
        // module's handlers are added together.
        Map<Number, JDBCDispatchMetaData.Builder> modules = new LinkedHashMap<>();
        try (PreparedStatement ps = conn.prepareStatement(SERVICES); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                String prefix = prefix(rs.getString("base_path"));
                // The prefix ends with a slash, so base path hr matches /hr/emp but neither
                // /hrx/emp nor /hr itself; a null path skips every row.
                if (path == null || !path.startsWith(prefix)) {
                    continue;
                }
                BigDecimal moduleId = rs.getBigDecimal("module_id");
                String template = template(rs.getString("uri_template"));
                String sourceType = rs.getString("source_type");
                RoutePattern pattern = patterns.servicePattern(prefix, template, 0);
                // Every handler gets the default page size and the pagination strategy the
                // generators give for its source type.
                PaginationMetadata pagination = new PaginationMetadataImpl(DEFAULT_PAGE_SIZE,
                        generators.paginationStrategy(sourceType));
                JDBCChosenResource chosen = new JDBCChosenResource(moduleId, rs.getBigDecimal("handler_id"),
                        rs.getString("method"), sourceType, rs.getString("source"), pattern, pagination, false);
                // The first row of a module creates its builder; later rows add handlers to it.
                modules.computeIfAbsent(moduleId, JDBCDispatchMetaData::builder)
                        .handler(template, chosen, generatorMetadata(chosen), hook);
            }
        } catch (SQLException e) {
            // Scoring declares no error: a schema whose modules cannot be read has none to offer.
            log.warning(e);
            // Modules read before the failure are dropped too, so the request scores against none.
            return new ArrayList<>();
        }
        List<JDBCDispatchMetaData> built = new ArrayList<>();
        for (JDBCDispatchMetaData.Builder module : modules.values()) {
            built.add(module.build());
        }
        return built;
    }

    private ResourceGeneratorMetadata generatorMetadata(JDBCChosenResource chosen) {
        // A null source becomes empty content; the rest of the metadata comes from the chosen
        // handler.
        return generators.builder()
                .sourceType(chosen.sourceType())
                .content(chosen.source() == null ? "" : chosen.source())
                .pattern(chosen.pattern())
                .pagination(chosen.pagination())
                .editable(chosen.editable())
                .build();
    }

    /**
     * A module's URI prefix as a path: a leading and a trailing slash.
     */
    private static String prefix(String basePath) {
        // Example: " hr " becomes "/hr/"; a null base path becomes "/", which starts every
        // absolute path.
        String prefix = basePath == null ? "/" : basePath.trim();
        if (!prefix.startsWith("/")) {
            prefix = "/" + prefix;
        }
        if (!prefix.endsWith("/")) {
            prefix = prefix + "/";
        }
        return prefix;
    }

    /**
     * A template's URI template relative to its module's prefix.
     */
    private static String template(String uriTemplate) {
        // Example: "/emp/:id" becomes "emp/:id"; only one leading slash is stripped, and null
        // becomes the empty string.
        String template = uriTemplate == null ? "" : uriTemplate.trim();
        return template.startsWith("/") ? template.substring(1) : template;
    }
}
