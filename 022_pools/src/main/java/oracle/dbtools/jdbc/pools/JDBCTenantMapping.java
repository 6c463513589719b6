/*
 * Maps requests to one located pool and serves them from it. The constructor makes the pool by
 * running a builder-made pool, holding only the tenant, through the locator's filter. dispatchSelf
 * then exposes the pool's resource modules as a dispatchable servlet to the rest of the filter
 * chain, and dataSource() opens connections through the same data source target.
 */
package oracle.dbtools.jdbc.pools;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Optional;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.identifiers.TenantIdentifier;
import oracle.dbtools.common.pools.DataSourceTarget;
import oracle.dbtools.http.servlet.DispatchableServlet;
import oracle.dbtools.http.servlet.DispatchableServletDependencies;
import oracle.dbtools.http.servlet.ServletRequests;
import oracle.dbtools.plugin.api.jdbc.JDBCDataSource;
import oracle.dbtools.plugin.api.jdbc.SchemaNotAvailableException;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.rest.resource.generator.ResourceGenerators;
import oracle.dbtools.url.mapping.db.DatabaseTenantMapping;
import oracle.dbtools.url.mapping.db.DatabaseURLMapping;

/**
 * The mapping of requests to a database pool found by a {@link JDBCPoolLocator}, with the pool's
 * privileges and modules and its data source.
 */
public class JDBCTenantMapping extends DatabaseTenantMapping {

    private final JDBCPoolLocator locator;
    private final JDBCPool pool;
    private final DataSourceTarget target;

    JDBCTenantMapping(Log log, JDBCPoolLocator locator, DataSourceTarget target, DatabaseURLMapping mapping) {
        super(log, locator.id(), mapping, true);
        this.locator = locator;
        this.target = target;
        // Modules and privileges come only from the filter: with JDBCPoolFilter.NONE both stay
        // null, and a locator without a tenant leaves the tenant null.
        this.pool = locator.poolFilter().apply(JDBCPool.builder().tenant(locator.tenant().orElse(null)).build());
    }

    /** The pool with its privileges and modules. */
    public JDBCPool pool() {
        return pool;
    }

    @Override
    public DataSourceTarget target() {
        // With no URL mapping, as when no DatabaseURLMappings was injected into
        // JDBCTenantMappings, the target given at construction is used; otherwise the mapping's
        // own target is used.
        return mapping == null ? target : super.target();
    }

    @Override
    public Optional<TenantIdentifier> tenant() {
        return locator.tenant();
    }

    /**
     * The pool's data source: connections are taken from the pool, as the pool's user or, for a
     * schema, as that schema.
     */
    JDBCDataSource dataSource() {
        return new JDBCDataSource() {
            @Override
            public Connection connection(String schema) throws SchemaNotAvailableException, SQLException {
                // A null schema connects as the pool's own user; any other name gets a target
                // built for that schema.
                DataSourceTarget t = schema == null ? target : target.modify().schema(schema).build();
                return t.getConnection();
            }

            @Override
            public boolean authenticate(String userName, char[] passwd) {
                // Opening a connection with these credentials counts as success;
                // try-with-resources closes it right away, and any SQLException counts as failure.
                try (Connection c = target.modify().schema(userName, new String(passwd)).build().getConnection()) {
                    return c != null;
                } catch (SQLException e) {
                    return false;
                }
            }

            @Override
            public Iterable<String> schemas() {
                // Only the configured db.username is listed, so there is at most one schema, and
                // none when that setting is absent.
                String user = target.conf().get("db.username");
                return user == null ? Collections.emptyList() : Collections.singletonList(user);
            }
        };
    }

    /**
     * The resource modules of the pool's folder are one more dispatchable servlet of the requests
     * mapped to the pool, chosen among the others after the filters that follow.
     */
    @Override
    protected void dispatchSelf(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        final JDBCPoolModules modules = pool.modules();
        if (modules == null) {
            super.dispatchSelf(request, response, chain);
            return;
        }
        // The lambda stands in for the chain: it extends the request's services with a dispatcher
        // built from the module definitions, continues the original chain with them, and closes
        // the extended scope when the chain returns or throws.
        super.dispatchSelf(request, response, (mapped, mappedResponse) -> {
            Services services = ServletRequests.getInstance().services(mapped);
            Services.Builder scope = services.extend();
            scope.add(DispatchableServlet.class, modules.metadata().dispatcher(
                    services.acquire(DispatchableServletDependencies.class), services.acquire(ResourceGenerators.class)));
            try (Services withModules = scope.build()) {
                chain.doFilter(ServletRequests.getInstance().services(mapped, withModules), mappedResponse);
            }
        });
    }

    @Override
    public String toString() {
        return "JDBCTenantMapping [locator=" + locator + "]";
    }
}
