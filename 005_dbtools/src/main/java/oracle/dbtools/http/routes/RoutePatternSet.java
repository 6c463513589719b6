package oracle.dbtools.http.routes;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.immutables.ImmutableCollection;
import oracle.dbtools.common.util.HasSize;

/**
 * A {@code RoutePatternSet} is an immutable set of instances which uri/url patterns can be
 * match against requests.
 * <p>
 * A {@code RoutePatternSet} can be modified by getting a {@link Builder} that is used to 
 * construct a new set.  When the set is being built it tries to map the {@link RoutePattern}
 * mappings into an internal efficient data structure based on mapping it through path elements.
 * However certain routes cannot be matched during the mapping.  Those are placed in a route that
 * needs to be iterated over to search for a matching pattern.
 * <p>
 * Therefore it is recommended to batch pattern mappings as much as possible.
 * <p>
 * A builder is also able to add mappings from an existing sequence.  This gives you a way
 * of modifying the mapping by copy.
 * <p>
 * By default the builder fails when adding mappings where there is a duplicate
 * pattern being added.
 * <p>
 * The builder does allow adding the same pattern and mapping to the set. This allows
 * something to be placed in the set multiple times.  This is also true if a sequence
 * of patterns is added multiple times.  Finally, when multiple targets are allowed, a pattern
 * can be added multiple times with different targets, but the ordering of how the targets
 * will be chosen is not defined or guaranteed.
 *
 * @param <T>
 * 			The type of target allowed in the mapping
 */
public interface RoutePatternSet<T> extends HasSize {
		
	/**
	 * Choose the target mapping in the sequence based on the given http servlet
	 * request.  If no pattern matches then null is returned.
	 * 
	 * @param request
	 * 			The request to match patterns against
	 * 
	 * @return The matching targets that matched the request
	 * 
	 * @see #choose(String)
	 */
	public MatchedTarget<T> choose(HttpServletRequest request);

	/**
	 * Choose the target mapping in the sequence based on using a pattern
	 * to match against the given path.  No servlet information is provided.
	 * If no pattern matches then null is returned.
	 * 
	 * @param path
	 * 			The request to match patterns against and matched patterns
	 * 
	 * @return The matching targets that matched the path
	 * 
	 * @see #choose(HttpServletRequest)
	 */
	public MatchedTarget<T> choose(String path);
	
	/**
	 * Returns an immutable set of url request pattern mappings in the collection.
	 *  
	 * @return The immutable set of entries
	 */
	public ImmutableCollection<Map.Entry<RoutePattern, T>> entries();
	
	/**
	 * Get a builder that can modify the existing sequence or build a new sequence.
	 * 
	 * @return The builder instance
	 */
	public Builder<T> modify();
	
	/**
	 * The {@code Builder} is used to modify an existing {@link RoutePatternSet} or 
	 * to build a new instance from scratch.
	 *
	 * @param <T>
	 * 			The type of targets being mapped
	 */
	public interface Builder<T> {
		
		/**
		 * Sets to allow multiple targets.
		 * 
		 * @param allowMultipleTargets
		 * 			If a pattern may be mapped to more than one target
		 */
		public Builder<T> allowMultipleTargets(boolean allowMultipleTargets);

		/**
		 * Finalizes the builder and returns the built {@code RoutePatternSet}.
		 * If none of the patterns were ever modified, then the original {@code RoutePatternSet}
		 * is returned instead.
		 * 
		 * @return The built request pattern set
		 */
		public RoutePatternSet<T> build();
		
		/**
		 * Add the mapping to the given builder.  This can overwrite previous
		 * definitions based on which flags were set.  
		 * 
		 * @param route
		 * 			The route pattern to map overriding previous definitions (if any)
		 * 
		 * @param target
		 * 			The target of the mapping
		 */
		public Builder<T> add(RoutePattern route, T target);
		
		/**
		 * Add the set of patterns to the current builder.  This can overwrite previous
		 * definitions based on which flags were set.  
		 * <p> 
		 * Note: If a route pattern is a have been associated with multiple targets,
		 * it is not guaranteed which mapping will take precedence.
		 * 
		 * @param existing
		 * 			The patterns already set
		 */
		public Builder<T> add(RoutePatternSet<T> existing);
		
		/**
		 * Add the mapping to the given builder.  This can overwrite previous
		 * definitions based on which flags were set.  
		 * 
		 * @param pattern
		 * 			The pattern to map overriding previous definitions (if any)
		 * 
		 * @param target
		 * 			The target of the mapping
		 */
		public Builder<T> add(String pattern, T target);
				
	}
}
