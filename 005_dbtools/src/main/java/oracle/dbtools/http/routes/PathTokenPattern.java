package oracle.dbtools.http.routes;

import java.util.Collections;

import oracle.dbtools.common.immutables.ImmutableMultiMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.TailedIterable;
import oracle.dbtools.plugin.api.collections.MultiMap;

/**
 * A {@link RoutePattern} made of {@link PathToken}s. Its canonical expansion places literals before
 * parameters and parameters before globs, so more specific patterns sort first.
 */
abstract class PathTokenPattern extends RoutePatternBase {

	PathTokenPattern(TailedIterable<PathToken> tokens) {
		// The superclass needs the sort key first, so it is built from the tokens before they are
		// stored.
		super(canonicalExpansion(tokens));
		this.tokens = tokens;
	}

	@Override
	public TailedIterable<PathToken> tokens() {
		return tokens;
	}

	@Override
	public boolean isCollection() {
		PathToken last = tokens.last();
		// An empty pattern, the root, counts as a collection.
		return last == null || last.type() == PathToken.Type.SEPARATOR;
	}

	@Override
	protected RoutePatternMatch matches(String rawPath, MultiMap<String, String> queryParameters) {
		// Only tests the match: values are not decoded, and anything bound here is discarded.
		ImmutableMultiMap.Builder<String, String> unused = Immutables.multiMaps().builder();
		// Offset 1 skips the leading slash that every raw path starts with.
		int offset = 1;
		for (PathToken token : tokens) {
			offset = token.decode(false, rawPath, offset, unused);
			if (offset == -1) {
				return null;
			}
		}
		// The whole path must be consumed. Math.max lets offset 1 match an empty path as well as
		// /.
		if (offset != Math.max(rawPath.length(), 1)) {
			return null;
		}
		return new TokenPatternMatch(tokens, rawPath, queryParameters);
	}

	/**
	 * The pattern text with its leading slash, e.g. {@code /customers/:id}.
	 */
	@Override
	public String toString() {
		return "/" + Iterables.join(tokens, "");
	}

	/**
	 * The sort key of one token: literals as is, parameters and globs as characters that sort after
	 * any literal text, so that {@code a/b} sorts before {@code a/:id}, which sorts before {@code a/*}.
	 */
	static String canonicalExpansion(PathToken token) {
		switch (token.type()) {
			case PARAMETER:
			case COMPOUND_PARAMETER:
				RoutePattern.ParameterModifier modifier = token.modifier();
				// A plain parameter sorts before an optional one, and an optional one before an
				// eager one. All sort after literal text that has no characters from U+FFF0 up.
				String parameter = String.valueOf((char) (modifier == null ? '\uFFF0' : modifier == RoutePattern.ParameterModifier.OPTIONAL ? '\uFFF1' : '\uFFF2'));
				// a compound parameter matches only as many comma separated values as it has names
				return token.type() == PathToken.Type.COMPOUND_PARAMETER ? String.join(",", Collections.nCopies(token.names().size(), parameter)) : parameter;
			case GLOB:
				// The glob sorts after every parameter.
				return "\uFFFF";
			default:
				return token.toString();
		}
	}

	private static char[] canonicalExpansion(Iterable<PathToken> tokens) {
		StringBuilder b = new StringBuilder();
		for (PathToken token : tokens) {
			b.append(canonicalExpansion(token));
		}
		return b.toString().toCharArray();
	}

	private final TailedIterable<PathToken> tokens;
}
