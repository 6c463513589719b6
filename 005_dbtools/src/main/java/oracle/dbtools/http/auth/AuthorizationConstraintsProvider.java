/*
 * Provides AuthorizationConstraints by injection; each mappingsBuilder call constructs a new
 * AuthorizationMappingsImpl.Builder around the injected log and route patterns.
 */
package oracle.dbtools.http.auth;

import javax.inject.Inject;

import oracle.dbtools.http.routes.RoutePatterns;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

@Provides
public class AuthorizationConstraintsProvider implements AuthorizationConstraints {
	
	@Inject
	AuthorizationConstraintsProvider(Log log, RoutePatterns routes) {
		this.log = log;
		this.routes = routes;
	}

	@Override
	public AuthorizationMappings.Builder mappingsBuilder() {
		return new AuthorizationMappingsImpl.Builder(log, routes);
	}
	
	private final Log log;
	private final RoutePatterns routes;
}
