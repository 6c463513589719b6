package oracle.dbtools.http.routes;

/**
 * {@code RoutePatterns} provides a set of methods for creating the different types of URL 
 * patterns.  It also provides methods for creating a {@link RoutePattern.Builder} and a
 * {@link RoutePatternSet.Builder}<T>.
 * 
 * @see RoutePattern
 * @see RoutePattern.Builder
 * @see RoutePatternSet.Builder
 */
public interface RoutePatterns {
	
	/**
	 * Get an instance of the {@link RoutePattern.Builder} that creates a general route pattern..
	 * 
	 * @return The RoutePattern Builder instance
	 */
	public RoutePattern.Builder builder();
	
	/**
	 * Parses the given pattern and returns the associated route pattern instance.
	 * 
	 * @param pattern
	 * 			The pattern to parse
	 * 
	 * @return The route pattern
	 * 
	 * @throws IllegalArgumentException
	 * 			The pattern had a definition error in it.
	 */
	public RoutePattern routePattern(CharSequence pattern);
	
	/**
	 * Create a URITemplate.  This only exists to support a legacy interface.
	 * 
	 * @param template
	 * 			The template
	 * 
	 * @param priority
	 * 			The priority of the pattern
	 * 
	 * @return The URI template pattern
	 * 
	 * @deprecated
	 * 			Only kept for the legacy interface
	 */
	@Deprecated
	public RoutePattern uriTemplate(CharSequence template, int priority);

	/**
	 * Returns a named pattern builder that supports named parameters.
	 * 
	 * @return The named pattern
	 */
	public RoutePattern.Builder namedPattern();
	
	/**
	 * Returns a wild card globbing builder that supports wild cards and globbing.
	 * 
	 * @return The glob pattern
	 */
	public RoutePattern.Builder globPattern();
	
	/**
	 * Creates a new sequence builder instance.
	 * 
	 * @param targetType
	 * 			The type of target mapped
	 * 
	 * @return The RoutePatternSet.Builder instance
	 */
	public <T> RoutePatternSet.Builder<T> patternSet(Class<T> targetType);
	
	/**
	 * Gives access to an interned instance of the RoutePatterns object.
	 * 
	 * @return
	 * 			Returns the singleton instance of the RoutePatterns object
	 */
	public static RoutePatterns getInstance() {
		// Every caller shares the one eagerly built provider rather than creating a new instance.
		return RoutePatternsProvider.getInstance();
	}
}
