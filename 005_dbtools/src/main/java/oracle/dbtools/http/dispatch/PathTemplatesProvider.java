/*
 * Lets code find out which route template served a request and what values its path parameters
 * took. matchedTemplate reads the dispatch score stored on the request under a fixed attribute
 * name and expects a PatternDispatchScore. It matches that score's pattern against the request
 * again to recover the raw parameters, then wraps them with the pattern and name. Parameters are
 * kept URL-encoded and are decoded on each call of parameters().
 */
package oracle.dbtools.http.dispatch;

import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.immutables.ImmutableMultiMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.URLEncoding;
import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.http.routes.RoutePatternMatch;
import oracle.dbtools.plugin.api.collections.MultiMap;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;

@Provides
public class PathTemplatesProvider implements PathTemplates {

	@Inject
	public PathTemplatesProvider() {
	}

	@Override
	public PathTemplateMatch matchedTemplate(final HttpServletRequest request) {
		DispatchScore _score = (DispatchScore) request.getAttribute("oracle.dbtools.http.servlet.dispatch.score");
		if ((_score instanceof PatternDispatchScore)) {
			String name = ((PatternDispatchScore) _score).name();
			RoutePattern pattern = ((PatternDispatchScore) _score).pattern();
			// The pattern chosen at dispatch must still match. A null match means the request and
			// the stored score disagree, which is reported as an illegal state.
			RoutePatternMatch match = pattern.matches(request);
			if (match == null)
				throw new IllegalStateException("Chosen pattern: " + pattern + " does not match this request");
			MultiMap<String, String> rawParameters = match.parameters(false);
			return new PathTemplateMatchImpl(pattern, name, rawParameters);
		}
		// Reached when the attribute is missing or holds another kind of score.
		throw new IllegalArgumentException("Request does not contain a " + PatternDispatchScore.class.getSimpleName() + " attribute");
	}

	private static class PathTemplateMatchImpl implements PathTemplateMatch {

		PathTemplateMatchImpl(RoutePattern pattern, String name, MultiMap<String, String> rawParameters) {
			this.pattern = pattern;
			this.name = name;
			this.rawParameters = rawParameters;
		}

		private final RoutePattern pattern;
		private final String name;
		private final MultiMap<String, String> rawParameters;

		@Override
		public String name() {
			return this.name;
		}

		@Override
		public String pattern() {
			return this.pattern.toString();
		}

		@Override
		public MultiMap<String, String> parameters() {
			return parameters(true);
		}

		/**
		 * With decode true, builds a fresh immutable multimap with URL-decoded keys and values,
		 * keeping null values as null. With false, the raw map is returned as is.
		 */
		public MultiMap<String, String> parameters(boolean decode) {
			if (decode) {
				ImmutableMultiMap.Builder<String, String> decoded = Immutables.multiMaps().builder();
				for (Map.Entry<String, String> entry : this.rawParameters.entries()) {
					String key = URLEncoding.decode(entry.getKey());
					String value = (entry.getValue() == null) ? null : URLEncoding.decode(entry.getValue());
					decoded.add(key, value);
				}
				return decoded.build();
			}
			return this.rawParameters;
		}
	}
}
