/*
 * Turns a tenant mapping identifier into a mapping. load() asks the subclass's locator() for a
 * pool and, if one is found, builds a mapping for the identifier's host through the shared
 * JDBCTenantMappings. dataSource() goes through load(), so each call builds a new mapping.
 */
package oracle.dbtools.jdbc.pools;

import java.io.IOException;
import java.util.Optional;

import oracle.dbtools.plugin.api.jdbc.JDBCDataSource;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.url.mapping.tenant.TenantMapping;
import oracle.dbtools.url.mapping.tenant.TenantMappingIdentifier;
import oracle.dbtools.url.mapping.tenant.TenantMappingLoader;

/**
 * A loader that maps a request host to the pool its subclass locates.
 */
public abstract class JDBCTenantMappingLoaderBase implements TenantMappingLoader {

    private final Log log;
    private final JDBCTenantMappings mappings;

    protected JDBCTenantMappingLoaderBase(Log log, JDBCTenantMappings mappings) {
        this.log = log;
        this.mappings = mappings;
    }

    /** The pool for the identified tenant, if any. */
    public abstract Optional<JDBCPoolLocator> locator(TenantMappingIdentifier id) throws IOException;

    @Override
    public Optional<TenantMapping> load(TenantMappingIdentifier id) throws IOException {
        String host = TenantMappingIdentifier.host(id);
        // An empty locator result gives an empty mapping, so an unknown tenant maps to nothing
        // instead of failing.
        return locator(id).map(locator -> mappings.mapping(mappings.requestMappers.host(host), locator));
    }

    @Override
    public Optional<JDBCDataSource> dataSource(TenantMappingIdentifier id) {
        try {
            return load(id).map(mappings::dataSource);
        } catch (IOException e) {
            // The IOException is logged as a warning and reported as no data source, because this
            // method declares no checked exception.
            log.warning(e);
            return Optional.empty();
        }
    }

    protected Log log() {
        return log;
    }
}
