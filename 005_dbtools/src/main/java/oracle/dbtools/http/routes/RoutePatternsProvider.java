package oracle.dbtools.http.routes;

import javax.inject.Inject;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * {@code RoutePatternsProvider} is the technique used for automatically building the instances
 * needed for instantiating the implementation specific instances.
 */
@Provides
public class RoutePatternsProvider implements RoutePatterns {
	
	@Inject
	public RoutePatternsProvider() {
		// empty
	}
	
	@Override
	public RoutePattern.Builder builder() {
		return new RoutePatternBuilder();
	}

	@Override
	public RoutePattern.Builder globPattern() {
		// The glob, named and general builders are the same class. The pattern kind is decided
		// only by the tokens added.
		return new RoutePatternBuilder();
	}

	@Override
	public RoutePattern.Builder namedPattern() {
		return new RoutePatternBuilder();
	}

	@Override
	public <T> RoutePatternSet.Builder<T> patternSet(Class<T> targetType) {
		// targetType is unused. Starting with no existing set means the first build() always
		// creates a new set.
		return new RoutePatternSetImpl.Builder<T>(null);
	}

	@Override
	public RoutePattern routePattern(CharSequence pattern) {
		return RoutePatternBuilder.parse(pattern);
	}

	@Override
	@Deprecated
	public RoutePattern uriTemplate(CharSequence text, int priority) {
		// text must be non-null, because toString() is called on it directly.
		return new URITemplatePattern(text.toString(), priority);
	}

	/**
	 * Returns the interned instance of the url patterns factory.
	 * 
	 * @return
	 * 			Returns the singleton instance of the pattern factory
	 */
	public static RoutePatterns getInstance() {
		// INSTANCE is created in the static initializer, so this never returns null.
		return INSTANCE;
	}
	
	/**
	 * Provides the built singleton instance of this {@code RoutePatterns} provider.
	 */
	private final static RoutePatternsProvider INSTANCE = new RoutePatternsProvider();
}
