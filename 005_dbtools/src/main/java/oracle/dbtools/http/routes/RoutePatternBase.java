/*
 * Reduces a request or a path string to a raw path beginning with '/' plus its parsed query
 * parameters, and passes both to the subclass's matches. Ordering, equality and hashing all use
 * the canonical char array the subclass supplies. As a result, two patterns with the same
 * expansion count as equal and sort together.
 */
package oracle.dbtools.http.routes;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.immutables.ImmutableMultiMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.collections.MultiMap;

/**
 * Base of the {@link RoutePattern} implementations: patterns are compared, and are equal, by
 * their canonical expansion.
 */
abstract class RoutePatternBase implements RoutePattern {

	RoutePatternBase(char[] canonicalExpansion) {
		this.canonical = canonicalExpansion;
	}

	@Override
	public RoutePatternMatch matches(HttpServletRequest request) {
		UriRequest uri = UriRequest.uriRequest(request);
		String path = uri.getRawPathInfo();
		// A request with no path info is matched as the root path "/".
		return matches(path == null ? "/" : path, queryParameters(uri.getQuery()));
	}

	@Override
	public RoutePatternMatch matches(String path) {
		// Example: "customers/7?x=1" gives rawPath "/customers/7" and query "x=1"; with no '?',
		// the query is null.
		int q = path.indexOf('?');
		String query = q == -1 ? null : path.substring(q + 1);
		String rawPath = q == -1 ? path : path.substring(0, q);
		if (!rawPath.startsWith("/")) {
			rawPath = "/" + rawPath;
		}
		return matches(rawPath, queryParameters(query));
	}

	/**
	 * Match the raw (still encoded) path, which starts with a '/'.
	 */
	protected abstract RoutePatternMatch matches(String rawPath, MultiMap<String, String> queryParameters);

	@Override
	public int compareTo(RoutePattern o) {
		// Compares chars lexicographically; the cast requires that the other pattern also derives
		// from this base class.
		return Arrays.compare(canonical, ((RoutePatternBase) o).canonical);
	}

	@Override
	public boolean equals(Object o) {
		// Equal exactly when the canonical arrays are equal, which is consistent with compareTo
		// returning zero and with hashCode.
		return o instanceof RoutePatternBase && Arrays.equals(canonical, ((RoutePatternBase) o).canonical);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(canonical);
	}

	/**
	 * Splits a raw query string into its (still encoded) parameters.
	 */
	static MultiMap<String, String> queryParameters(String query) {
		ImmutableMultiMap.Builder<String, String> parameters = Immutables.multiMaps().builder();
		if (query != null && !query.isEmpty()) {
			// Example: "a=1&&b&c=x=y" gives (a,"1"), skips the empty field, then (b,"") and
			// (c,"x=y"), since only the first '=' splits; values stay encoded.
			for (String field : query.split("&")) {
				if (field.isEmpty()) {
					continue;
				}
				int eq = field.indexOf('=');
				parameters.add(eq == -1 ? field : field.substring(0, eq), eq == -1 ? "" : field.substring(eq + 1));
			}
		}
		return parameters.build();
	}

	private final char[] canonical;
}
