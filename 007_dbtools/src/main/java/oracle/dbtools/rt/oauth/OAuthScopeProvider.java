/*
 * Maps a request path, for a given principal, to the identifier of a scope.
 */
package oracle.dbtools.rt.oauth;

import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;

public interface OAuthScopeProvider
{
  TenantIdentifier scopeForPath( CompoundPrincipal principal, String path );
}
