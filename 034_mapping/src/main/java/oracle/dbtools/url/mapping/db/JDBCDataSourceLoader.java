package oracle.dbtools.url.mapping.db;

import java.util.Optional;

import oracle.dbtools.plugin.api.jdbc.JDBCDataSource;
import oracle.dbtools.url.mapping.tenant.TenantMappingIdentifier;

/**
 * A source of {@link JDBCDataSource}s; a loader that has none keeps the defaults.
 */
public interface JDBCDataSourceLoader {

    /**
     * Empty means this loader has nothing for the tenant, so the next loader is asked.
     */
    default Optional<JDBCDataSource> dataSource(final TenantMappingIdentifier id) {
        return Optional.empty();
    }

    default Optional<JDBCDataSource> defaultDataSource() {
        return Optional.empty();
    }

}
