/*
 * Fixes AuthorizationPolicy's identity type to TenantIdentifier; BaseScopeAuthorizationPolicy
 * offers a starting implementation.
 */
package oracle.dbtools.rt.authorization;

import java.security.Principal;

import oracle.dbtools.rt.home.tenants.TenantIdentifier;

public interface ScopeAuthorizationPolicy extends AuthorizationPolicy<TenantIdentifier> {

	@Override
	Access authorize(Principal principal, TenantIdentifier id);

}
