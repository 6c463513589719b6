package oracle.dbtools.http.auth;

import java.util.Map;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.ImmutableMultiMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.http.routes.MatchedTarget;
import oracle.dbtools.http.routes.NamedPattern;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.http.routes.RoutePatternSet;
import oracle.dbtools.http.routes.RoutePatterns;
import oracle.dbtools.plugin.api.collections.MultiMap;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;

/**
 * Authorization mappings built from {@link RoutePattern RoutePatterns} 
 * mapped to {@link AuthorizationConstraint AuthorizationConstraints}.
 */
class AuthorizationMappingsImpl implements AuthorizationMappings {

	@Override
	public MatchedTarget<AuthorizationConstraint> authorizationConstraint(HttpServletRequest request) {
		// Read only for the FINEST log message when nothing matches.
		String pathInfo = request.getPathInfo();
		
		// Matching is on the whole request, not only the path info.
		MatchedTarget<AuthorizationConstraint> constraint = mappings.choose(request);
		if(constraint != null) {
			// Level checks avoid building the message strings when logging is off.
			if(log.isLoggable(Level.FINE)) {
				log.fine("using constraint: " + constraint);
			}
			return constraint;
		} else {
			if(log.isLoggable(Level.FINEST)) {
				log.finest(pathInfo + " does not match any of: " + mappings);
			}
			return null;
		}
	}
	
	@Override
	public MultiMap<AuthorizationConstraint, RoutePattern> constraints() {
		return constraints;
	}
	
	@Override
	public RoutePatternSet<AuthorizationConstraint> mappings() {
		return mappings;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("AuthorizationMappingsImpl [mappings=");
		builder.append(mappings);
		builder.append("]");
		return builder.toString();
	}
	private AuthorizationMappingsImpl(Log log, RoutePatternSet<AuthorizationConstraint> mappings,
			ImmutableMultiMap<AuthorizationConstraint, RoutePattern> constraints) {
		super();
		this.log = log;
		this.mappings = mappings;
		this.constraints = constraints;
	}

	/**
	 * Transient, so a deserialized instance has no log and would fail on the first lookup.
	 */
	private final transient Log log;
	private final RoutePatternSet<AuthorizationConstraint> mappings;
	private final ImmutableMultiMap<AuthorizationConstraint, RoutePattern> constraints;
	
	/**
	 * Implementation constructs an {@link AuthorizationMappings}.
	 * <p>
	 * {@link AuthorizationConstraint AuthorizationConstraints} with the same name but 
	 * different details are considered invalid.
	 */
	static class Builder implements AuthorizationMappings.Builder {
		
		public Builder(Log log, RoutePatterns routes) {
			this.log = log;
			this.routes = routes;
			mappings = routes.patternSet(AuthorizationConstraint.class);
			constraintsByName = Immutables.maps().builder();
			constraints = Immutables.multiMaps().builder();
		}

		@Override
		public Builder add(AuthorizationMappings existing) {
			// Copying goes through add, so name clashes between the two mapping sets are rejected
			// as for single adds.
			for(Map.Entry<RoutePattern, AuthorizationConstraint> mapping : existing.mappings().entries()) {
				add(mapping.getKey(), mapping.getValue());
			}
			return this;
		}
		
		/**
		 * Add a route pattern mapped to a constraint.
		 * @param pattern the route pattern
		 * @param constraint the constraint
		 * @throws DuplicateAuthorizationConstraintException a different constraint
		 * with the same name has already been added
		 * @return this builder
		 */
		@Override
		public Builder add(RoutePattern pattern, AuthorizationConstraint constraint)
				throws IllegalArgumentException {
			String name = constraint.name();
			AuthorizationConstraint existing = constraintsByName.get(name);
			// First constraint with this name becomes the canonical instance for the name.
			if(existing == null) {
				constraintsByName.add(name, constraint);
				mappings.add(pattern, constraint);
				constraints.add(constraint, pattern);
			} else if(existing.equals(constraint)) {
				mappings.add(pattern, existing);
				constraints.add(existing, pattern);
			} else{
				// Same name with a different specification fails the whole build.
				throw new DuplicateAuthorizationConstraintException(existing, constraint);
			}
			
			// allows calls to be chained
			return this;
		}
		
		/**
		 * Add a pattern mapped to a constraint.
		 * @param pattern the route pattern
		 * @param constraint the constraint
		 * @throws DuplicateAuthorizationConstraintException a different constraint
		 * with the same name has already been added
		 * @throws IllegalArgumentException the pattern is not a 
		 * literal pattern or a glob pattern
		 * @return this builder
		 */
		@Override
		public Builder add(String pattern, AuthorizationConstraint constraint) {
			RoutePattern route = routes.routePattern(pattern);

			// Named patterns are refused; only literal or glob patterns may carry a constraint.
			if(route instanceof NamedPattern) {
				throw new IllegalArgumentException("Pattern must be a literal pattern or a GlobPattern only");
			}
			
			return add(route, constraint);
		}
		
		@Override
		public AuthorizationMappings build() {
			// Both collections are built from the same adds, so patterns and constraints always
			// agree.
			return new AuthorizationMappingsImpl(log, mappings.build(), constraints.build());
		}

		private final RoutePatterns routes;
		private final Log log;
		private final RoutePatternSet.Builder<AuthorizationConstraint> mappings;
		private final ImmutableMultiMap.Builder<AuthorizationConstraint, RoutePattern> constraints;
		private final ImmutableMap.Builder<String, AuthorizationConstraint> constraintsByName;
	}
}
