package oracle.dbtools.jdbc.pools;

import java.util.Optional;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.identifiers.TenantIdentifier;
import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * Finds the settings and identity of a database pool.
 */
public interface JDBCPoolLocator {

    /** The pool's settings. */
    Configuration conf();

    /** The identifier of the pool's data source. */
    DataSourceIdentifier id();

    /** The filter applied to the pool made from this locator. */
    JDBCPoolFilter poolFilter();

    /** The tenant owning the pool, if any. */
    default Optional<TenantIdentifier> tenant() {
        // Without an override the pool has no tenant, and JDBCTenantMapping builds its pool with a
        // null tenant.
        return Optional.empty();
    }
}
