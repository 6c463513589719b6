/*
 * Wraps a PrivilegeConstraint and adds a route pattern to it; every other method forwards to the
 * wrapped target. The pattern plays no part in equals, hashCode, name or toString, so two wrappers
 * are compared only as their targets decide.
 */
package oracle.dbtools.http.auth;

import java.security.Principal;

import oracle.dbtools.auth.privileges.PrivilegeConstraint;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.plugin.api.security.AuthenticationChallenge;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;

/**
 * Decorator for {@link PrivilegeConstraint} that also has a {@link RoutePattern}.
 */
public class CacheablePrivilegeConstraint implements CacheableAuthorizationConstraint, PrivilegeConstraint {
	
	public CacheablePrivilegeConstraint(RoutePattern pattern, PrivilegeConstraint target) {
		this.pattern = pattern;
		this.target = target;
	}

	@Override
	public boolean authorized(Principal principal) {
		return target.authorized(principal);
	}

	@Override
	public AuthenticationChallenge[] challenges() {
		return target.challenges();
	}

	@Override
	public boolean equals(AuthorizationConstraint constraint) {
		return target.equals(constraint);
	}
	
	@Override
	public boolean equals(Object obj) {
		return target.equals(obj);
	}

	@Override
	public int hashCode() {
		return target.hashCode();
	}

	@Override
	public String name() {
		return target.name();
	}
	
	@Override
	public RoutePattern pattern() {
		return pattern;
	}
	
	@Override
	public Iterable<String> roles() {
		return target.roles();
	}
	
	@Override
	public String toString() {
		return target.toString();
	}

	private final RoutePattern pattern;
	private final PrivilegeConstraint target;
}
