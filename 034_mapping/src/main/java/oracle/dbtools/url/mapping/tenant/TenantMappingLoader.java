/*
 * A tenant mapping loader keyed by identifier that also acts as a JDBC data source loader;
 * Priority holds ordering values LEGACY 0, LEGACY_REMOTE 1, LOCAL 1000 and REMOTE 1001.
 */
package oracle.dbtools.url.mapping.tenant;

import java.io.IOException;
import java.util.Optional;

import oracle.dbtools.url.mapping.db.JDBCDataSourceLoader;

public interface TenantMappingLoader extends TenantMapping.Loader<TenantMappingIdentifier, TenantMapping>, JDBCDataSourceLoader {

    interface Priority {
        int LEGACY = 0;
        int LEGACY_REMOTE = LEGACY + 1;

        int LOCAL = LEGACY + 1000;
        int REMOTE = LOCAL + 1;
    }

    @Override
    Optional<TenantMapping> load(TenantMappingIdentifier id) throws IOException;

}
