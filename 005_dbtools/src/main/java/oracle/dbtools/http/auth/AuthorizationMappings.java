package oracle.dbtools.http.auth;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.http.routes.MatchedTarget;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.http.routes.RoutePatternSet;
import oracle.dbtools.plugin.api.collections.MultiMap;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;

/**
 * Mapping of {@link AuthorizationConstraint} to one or 
 * more {@link RoutePattern}.
 * <p>
 * The mapping can be queried for an {@link AuthorizationConstraint}
 * for a {@link HttpServletRequest}.
 * <p>
 * Immutable construction via {@link Builder}.
 */
public interface AuthorizationMappings {

	/**
	 * Returns null when no route pattern matches the request.
	 */
	MatchedTarget<AuthorizationConstraint> authorizationConstraint(HttpServletRequest request);
	
	/**
	 * Pattern to constraint view, used to copy mappings into another builder.
	 */
	RoutePatternSet<AuthorizationConstraint> mappings();
	
	/**
	 * All authorization constraints
	 * @return the constraints mapped to their route patterns
	 */
	MultiMap<AuthorizationConstraint, RoutePattern> constraints();
	
	/**
	 * {@link Builder Builds} a {@link AuthorizationMappings} 
	 * from {@link AuthorizationConstraint} and {@link RoutePattern}.
	 * <ul>
	 * <li>A constraint is identified by its name.
	 * <li>Adding a constraint with the same name as an already added
	 * constraint but a different specification results in a
	 * {@link DuplicateAuthorizationConstraintException}.
	 * </ul>
	 */
	public interface Builder {
		
		/**
		 * Add a pattern mapped to a constraint.
		 * @param pattern the route pattern
		 * @param mapping the constraint
		 * @throws DuplicateAuthorizationConstraintException a different constraint
		 * with the same name has already been added
		 * @throws IllegalArgumentException the pattern is not a 
		 * literal pattern or a glob pattern
		 * @return this builder
		 */
		Builder add(String pattern, AuthorizationConstraint mapping) throws IllegalArgumentException;
		
		/**
		 * Add a route pattern mapped to a constraint.
		 * @param pattern the route pattern
		 * @param privilege the constraint
		 * @throws DuplicateAuthorizationConstraintException a different constraint
		 * with the same name has already been added
		 * @return this builder
		 */
		Builder add(RoutePattern pattern, AuthorizationConstraint privilege) throws IllegalArgumentException;
		
		/**
		 * Add all existing constraints to the builder
		 * @param context the mappings to add
		 * @return this builder
		 */
		Builder add(AuthorizationMappings context);
		
		/**
		 * Build the mappings
		 * @return the built mappings
		 */
		AuthorizationMappings build();
	}
}
