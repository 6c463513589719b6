package oracle.dbtools.jdbc.pools;

import javax.inject.Inject;

import oracle.dbtools.common.pools.DataSourceTarget;
import oracle.dbtools.common.pools.DataSourceTargets;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.jdbc.JDBCDataSource;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.url.mapping.RequestMapper;
import oracle.dbtools.url.mapping.RequestMappers;
import oracle.dbtools.url.mapping.db.DatabaseURLMapping;
import oracle.dbtools.url.mapping.db.DatabaseURLMappings;
import oracle.dbtools.url.mapping.tenant.TenantMapping;

/**
 * Makes the {@link JDBCTenantMapping}s of the pools that {@link JDBCPoolLocator}s find, and gives
 * their data sources.
 */
@Provides
public class JDBCTenantMappings {

    private final Log log;
    private final DataSourceTargets targets;
    private final DatabaseURLMappings urlMappings;
    /**
     * Package-private so JDBCTenantMappingLoaderBase can build host mappers from it.
     */
    final RequestMappers requestMappers;

    @Inject
    JDBCTenantMappings(Log log, DataSourceTargets targets, RequestMappers requestMappers,
            @Optional DatabaseURLMappings urlMappings) {
        this.log = log;
        this.targets = targets;
        this.requestMappers = requestMappers;
        this.urlMappings = urlMappings;
    }

    /** The mapping of the requests the mapper matches to the located pool. */
    public JDBCTenantMapping mapping(RequestMapper mapper, JDBCPoolLocator locator) {
        DataSourceTarget target = targets.target(locator.id());
        // The URL mapping and the JDBCTenantMapping both get the same target, resolved from the
        // locator's id.
        DatabaseURLMapping mapping = urlMappings == null ? null : urlMappings.builder().mapper(mapper).target(target).build();
        return new JDBCTenantMapping(log, locator, target, mapping);
    }

    /** The data source of a mapping made here. */
    public JDBCDataSource dataSource(TenantMapping mapping) {
        // Only mappings made by mapping() may be passed; any other TenantMapping fails with a
        // ClassCastException.
        return ((JDBCTenantMapping) mapping).dataSource();
    }
}
