package oracle.dbtools.auth;

import java.security.Principal;

import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.auth.roles.RolesResolver;

/**
 * Makes {@link RoleBasedPrincipal}s.
 */
public interface RoleBasedPrincipals {

	Builder builder(String user);

	/** Starts from an existing principal, keeping its name (and roles, if it knows them). */
	Builder builder(Principal principal);

	/**
	 * The first principal names the user, every later one a role; null when there is none.
	 */
	RoleBasedPrincipal principal(Iterable<? extends Principal> principals);

	/** The principal's name and roles as text that {@link #fromString(String)} reads back. */
	String toString(RoleBasedPrincipal principal);

	/** The principal that {@link #toString(RoleBasedPrincipal)} wrote. */
	RoleBasedPrincipal fromString(String text);

	interface Builder {
		Builder add(Iterable<String> roles);

		Builder add(String... roles);

		/** Answers role checks for roles not added explicitly */
		Builder resolver(RolesResolver resolver);

		Builder identityDomain(IdentityDomain identityDomain);

		RoleBasedPrincipal build();
	}
}
