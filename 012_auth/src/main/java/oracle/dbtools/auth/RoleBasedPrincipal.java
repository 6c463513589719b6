package oracle.dbtools.auth;

import java.security.Principal;

import oracle.dbtools.auth.domain.IdentityDomain;

/**
 * A user principal that answers whether the user holds a role.
 */
public interface RoleBasedPrincipal extends Principal {

	/**
	 * Impl also answers for roles beyond those listed, by asking its resolver.
	 */
	boolean isUserInRole(String role);

	IdentityDomain identityDomain();
}
