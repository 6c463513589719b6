package oracle.dbtools.http.routes;

import javax.servlet.http.HttpServletRequest;

/**
 * A {@code RoutePattern} describes a set of URL paths, built from a sequence of {@link PathToken}s.
 * Patterns are ordered so that more specific patterns come before less specific ones.
 */
public interface RoutePattern extends Comparable<RoutePattern> {

	/**
	 * Modifiers of a named parameter: {@code ?} (optional) and {@code *} (eager).
	 */
	enum ParameterModifier {
		/**
		 * Sort order does not follow declaration order. The sort key maps a missing modifier, then
		 * OPTIONAL, then EAGER, to rising characters.
		 */
		OPTIONAL('?'), EAGER('*');

		ParameterModifier(char symbol) {
			this.symbol = symbol;
		}

		/**
		 * @return The character denoting the modifier in a pattern
		 */
		public char symbol() {
			return symbol;
		}

		private final char symbol;
	}

	/**
	 * Builds a {@link RoutePattern}, one path element at a time.
	 */
	interface Builder {
		/**
		 * Patterns must extend RoutePatternBase to be compared, because compareTo casts its
		 * argument.
		 */
		RoutePattern build();

		Builder file(String name);

		Builder folder(String name);

		Builder glob() throws IllegalStateException;

		Builder parameter(ParameterModifier modifier, Iterable<String> names) throws IllegalArgumentException, IllegalStateException;

		Builder parameter(ParameterModifier modifier, String name) throws IllegalArgumentException;

		Builder parameter(String name) throws IllegalArgumentException, IllegalStateException;

		/**
		 * Patterns built here are ordered and equal by their canonical expansion, so parameter
		 * names do not tell two patterns apart.
		 */
		Builder pop();

		Builder prefix(CharSequence basePath);
	}

	/**
	 * Match the path info of the request (and its query parameters) against this pattern.
	 *
	 * @return The match, or null if the request does not match
	 */
	RoutePatternMatch matches(HttpServletRequest request);

	/**
	 * Match a path, optionally followed by a query string, against this pattern.
	 *
	 * @return The match, or null if the path does not match
	 */
	RoutePatternMatch matches(String path);

	/**
	 * @return True if the pattern denotes a collection, i.e. ends with a path separator
	 */
	boolean isCollection();

	/**
	 * @return A builder initialised with the tokens of this pattern
	 */
	Builder modify();

	/**
	 * @return The tokens of this pattern in path order
	 */
	Iterable<PathToken> tokens();
}
