/*
 * Immutable holder that pairs a data source identifier, an authenticated principal and a redirect
 * path, which AccessTokenPayloads turns into a token string and reads back.
 */
package oracle.dbtools.signin;

import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.common.config.db.DataSourceIdentifier;

class AccessTokenPayload {
    final DataSourceIdentifier id;
    final RoleBasedPrincipal principal;
    final String redirectPath;
    
    AccessTokenPayload(DataSourceIdentifier id, RoleBasedPrincipal principal, String redirectPath) {
        this.id = id;
        this.principal = principal;
        this.redirectPath = redirectPath;
    }
}
