package oracle.dbtools.url.mapping.db;

import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.jdbc.provider.ConnectionSchemaType;
import oracle.dbtools.common.util.Arrays;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.http.routes.MatchedTarget;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.http.routes.RoutePatternSet;
import oracle.dbtools.http.routes.RoutePatterns;
import oracle.dbtools.http.versioning.APIDescription;
import oracle.dbtools.http.versioning.APIDescriptions;
import oracle.dbtools.http.versioning.APIVersion;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.BelongsTo;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Utility to manage patterns and versions for determining
 * ConnectionSchemaTypes.
 * 
 *
 */
@Provides
public class ConnectionSchemaTypePatterns {

	/**
	 * Looked up by the BelongsTo name; a null result means that API is not enabled and its
	 * patterns are skipped.
	 */
	private final APIDescriptions apiDescriptions;
	private final RoutePatternSet<ConnectionSchemaType> patterns;

	/**
	 * Kept so resolve can start a fresh pattern set per API-qualified pattern.
	 */
	private final RoutePatterns routes;

	@Inject
	public ConnectionSchemaTypePatterns(final Log log, final RoutePatterns routes,
			final APIDescriptions apiDescriptions, final Iterable<HasConnectionSchemaTypePatterns> patternsProviders) {
		this.routes = routes;
		this.apiDescriptions = apiDescriptions;
		RoutePatternSet.Builder<ConnectionSchemaType> allPatterns = routes.patternSet(ConnectionSchemaType.class);
		for (HasConnectionSchemaTypePatterns provider : patternsProviders) {
			// Every entry of every provider is merged into one set, so a later lookup sees
			// patterns from all providers at once.
			for (final Map.Entry<RoutePattern, ConnectionSchemaType> entry : provider.patterns().entries()) {
				final RoutePattern pattern = entry.getKey();
				final ConnectionSchemaType connectionType = entry.getValue();
				// The API name depends only on the provider, so it is the same for each entry in
				// the inner loop.
				final String apiName = apiName(provider);
				if (apiName == null) {
					// No API name means no API versioning.
					allPatterns.add(pattern, connectionType);
				} else {
					final APIDescription api = api(apiName);
					if (api == null) {
						// This API isn't enabled. No problem.
						log.finer("Not setting up ConnectionSchemaType patterns for " + provider.getClass().getName()
								+ " because API it belongs to is not enabled: " + apiName);
						continue;
					}

					// A versioned pattern is registered once per API version and once per fixed
					// alias, never in its bare form.
					final RoutePatternSet<ConnectionSchemaType> qualifiedPatterns = resolve(api, pattern,
							connectionType);
					allPatterns.add(qualifiedPatterns);
				}
			}
		}
		// Built once; the pattern set does not change after construction.
		this.patterns = allPatterns.build();
	}

	/**
	 * Determines the ConnectionSchemaType for the given request.
	 * 
	 * @param request the request
	 * @return the ConnectionSchemaType -- may be null if none matched.
	 */
	public ConnectionSchemaType connectionSchemaType(final HttpServletRequest request) {
		final MatchedTarget<ConnectionSchemaType> match = patterns.choose(request);
		return matched(match);
	}

	/**
	 * Determines the ConnectionSchemaType for the given request.
	 * 
	 * @param request the request
	 * @return the ConnectionSchemaType -- may be null if none matched.
	 */
	public ConnectionSchemaType connectionSchemaType(final ServletRequest request) {
		// The cast throws ClassCastException for a request that is not an HttpServletRequest.
		return connectionSchemaType((HttpServletRequest) request);
	}

	/**
	 * Determines the ConnectionSchemaType for the given path. This should only be
	 * used for request paths and may perform differently than {@link #connectionSchemaType(HttpServletRequest)}.
	 * 
	 * @param path the path
	 * @return the ConnectionSchemaType -- may be null if none matched.
	 */
	public ConnectionSchemaType connectionSchemaType(final String path) {
		final MatchedTarget<ConnectionSchemaType> match = patterns.choose(path);
		return matched(match);
	}

	/**
	 * Gets the API description for the given name.
	 * 
	 * @param apiName the API name
	 * @return the description -- may be null.
	 */
	private APIDescription api(final String apiName) {
		final APIDescription api = apiDescriptions.api(apiName);
		return api;
	}

	/**
	 * Extracts the API name from the provider, if possible.
	 * 
	 * @param provider the patterns provider with any BelongsTo annotations
	 * @return the API name or null if none.
	 */
	private final String apiName(final HasConnectionSchemaTypePatterns provider) {
		final BelongsTo belongsTo = provider.getClass().getAnnotation(BelongsTo.class);
		if (belongsTo != null) {
			final String apiName = belongsTo.value();
			// An empty BelongsTo value counts as no API, so such patterns are registered
			// unversioned.
			if (!NullOrEmpty.nullOrEmpty(apiName)) {
				return apiName;
			}
		}
		return null;
	}

	private ConnectionSchemaType matched(final MatchedTarget<ConnectionSchemaType> match) {
		if (match == null) {
			return null;
		}
		return match.target();
	}

	private RoutePatternSet<ConnectionSchemaType> resolve(final APIDescription api, final RoutePattern pattern,
			final ConnectionSchemaType connectionType) {

		RoutePatternSet.Builder<ConnectionSchemaType> routes = this.routes.patternSet(ConnectionSchemaType.class);

		for (final APIVersion version : api.versions()) {
			// The last prefix applied ends up outermost: base path, then version, then the
			// pattern, for example base/v1/pattern.
			RoutePattern fullyQualified = pattern.modify().prefix(version.versionNumber()).prefix(api.basePath())
					.build();
			routes.add(fullyQualified, connectionType);
		}

		// The aliases are added after every real version, so a pattern is also reachable as
		// base/latest/pattern and base/stable/pattern.
		for (String alias : FIXED_ALIASES) {
			RoutePattern fullyQualified = pattern.modify().prefix(alias).prefix(api.basePath())
					.build();
			routes.add(fullyQualified, connectionType);
		}

		return routes.build();
	}

	/**
	 * Version aliases that each pattern is also registered under
	 */
	private static final Set<String> FIXED_ALIASES = Arrays.asSet("latest", "stable");
}
