/*
 * Holds a privilege name and an immutable snapshot of its roles. authorized() refuses a missing
 * principal. It then admits everyone when there are no roles, and otherwise admits only role-based
 * principals that hold one of the roles. Equality needs the same class, name and role list;
 * hashing uses the name only.
 */
package oracle.dbtools.auth.privileges;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.plugin.api.security.AuthenticationChallenge;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;

/**
 * A named privilege: an authenticated user holding any of its roles is authorized; a privilege
 * with no roles admits any authenticated user.
 */
public class PrivilegeConstraintImpl implements PrivilegeConstraint {

	private final String name;
	private final Collection<String> roles;

	public PrivilegeConstraintImpl(final String name, final Iterable<String> roles) {
		this.name = name;
		final Collection<String> all = new ArrayList<String>();
		for (String role : roles) {
			all.add(role);
		}
		// The roles are copied into an unmodifiable list, so later changes to the iterable that
		// was passed in cannot change the privilege.
		this.roles = Collections.unmodifiableList(new ArrayList<String>(all));
	}

	@Override
	public String name() {
		return name;
	}

	@Override
	public Iterable<String> roles() {
		return roles;
	}

	@Override
	public AuthenticationChallenge[] challenges() {
		return new AuthenticationChallenge[0];
	}

	@Override
	public boolean authorized(final Principal principal) {
		// A null principal is refused even when there are no roles, so a privilege without roles
		// still requires someone to be authenticated.
		if (principal == null) {
			return false;
		}
		if (roles.isEmpty()) {
			return true;
		}
		// Any principal that is not role-based fails whenever the privilege has roles.
		if (principal instanceof RoleBasedPrincipal) {
			final RoleBasedPrincipal user = (RoleBasedPrincipal) principal;
			for (String role : roles) {
				if (user.isUserInRole(role)) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public boolean equals(final AuthorizationConstraint constraint) {
		// List equality depends on order, so privileges with roles [a, b] and [b, a] are not
		// equal.
		return constraint instanceof PrivilegeConstraintImpl && name.equals(constraint.name())
				&& roles.equals(((PrivilegeConstraintImpl) constraint).roles);
	}

	@Override
	public boolean equals(final Object obj) {
		return obj instanceof AuthorizationConstraint && equals((AuthorizationConstraint) obj);
	}

	@Override
	public int hashCode() {
		// Hashing the name alone agrees with equals, because equal privileges always share a name.
		return name.hashCode();
	}

	@Override
	public String toString() {
		// For example, a privilege p with roles a and b prints as p[a, b].
		return name + roles;
	}
}
