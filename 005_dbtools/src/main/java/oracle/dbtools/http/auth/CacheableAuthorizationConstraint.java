package oracle.dbtools.http.auth;

import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;

/**
 * A cacheable authorization constraint has a route pattern.
 */
public interface CacheableAuthorizationConstraint extends AuthorizationConstraint {

	/**
	 * The pattern the constraint was matched by, which keys any caching of the authorization
	 * result.
	 */
	RoutePattern pattern();
}
