package oracle.dbtools.rt.authorization;

import java.security.Principal;

import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;

/**
 * A starting point to implement {@linkplain ScopeAuthorizationPolicy} for custom policy.
 * 
 * Narrows the principal to a {@linkplain CompoundPrincipal} for inspection or decoration as needed.
 */
public abstract class BaseScopeAuthorizationPolicy implements ScopeAuthorizationPolicy {
	
	/**
	 * Final so every subclass gets the same narrowing; any other principal type, including null,
	 * yields PRINCIPAL_UNKNOWN without calling the subclass.
	 */
	@Override
	public final Access authorize(Principal principal, TenantIdentifier scopeId) {
		if (principal instanceof CompoundPrincipal) {
			return authorize((CompoundPrincipal)principal, scopeId);
		} else {
			return Access.PRINCIPAL_UNKNOWN;
		}
	}

	/**
	 * Only called with a CompoundPrincipal.
	 */
	protected abstract Access authorize(CompoundPrincipal principal, TenantIdentifier scopeId);

}
