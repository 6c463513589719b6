/*
 * A single shared constraint that authorizes every principal, null included. It has no roles and
 * no challenges, and it is equal only to itself.
 */
package oracle.dbtools.auth.privileges;

import java.security.Principal;
import java.util.Collections;

import oracle.dbtools.plugin.api.security.AuthenticationChallenge;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;

/**
 * Marks a resource protected by no privilege: everyone is authorized.
 */
public final class NullPrivilegeConstraint implements PrivilegeConstraint {

	private static final NullPrivilegeConstraint INSTANCE = new NullPrivilegeConstraint();

	private NullPrivilegeConstraint() {
	}

	public static NullPrivilegeConstraint instance() {
		return INSTANCE;
	}

	@Override
	public String name() {
		return "";
	}

	@Override
	public Iterable<String> roles() {
		return Collections.emptyList();
	}

	@Override
	public AuthenticationChallenge[] challenges() {
		// A new empty array is returned on each call, so no caller can change what another caller
		// receives.
		return new AuthenticationChallenge[0];
	}

	@Override
	public boolean authorized(final Principal principal) {
		// Unlike PrivilegeConstraintImpl, this returns true even for a null principal, that is,
		// for a request that has not been authenticated.
		return true;
	}

	@Override
	public boolean equals(final AuthorizationConstraint constraint) {
		// Because there is only one instance, identity is the same as equality.
		return constraint == this;
	}

	@Override
	public String toString() {
		return "no privilege";
	}
}
