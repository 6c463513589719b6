package oracle.dbtools.http.routes;

import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.TailedIterable;

/**
 * {@code RoutePatternBuilder} provides a single implementation of a {@link RoutePattern.Builder}
 * and grammar parser.  The different types of patterns all basically share the same grammar.
 * The only real difference is which type of elements are allowed.  Some support standard literals
 * and parameters, but others support globs or named parameters.  We use a single implementation
 * to allow for easy inter-operability between the various elements.
 * We then validate that the various types of tokens are all allowed.
 */
final class RoutePatternBuilder implements RoutePattern.Builder {

	/**
	 * Initialize the builder.
	 */
	RoutePatternBuilder() {
		// empty
	}
	
	/**
	 * Initialize the builder with the given tokens.
	 * 
	 * @param tokens
	 * 			The tokens of the pattern
	 */
	RoutePatternBuilder(Iterable<PathToken> tokens) {
		this();
		add(tokens);
	}
	
	@Override
	public RoutePattern build() {
		// The type is only ever LITERAL, GLOB or PARAMETER here, because add() maps
		// COMPOUND_PARAMETER to PARAMETER, so the builder picks the implementation from the
		// strongest token type it has seen.
		return routePattern(type, tokens());
	}

	@Override
	public RoutePatternBuilder file(String name) {
		return add(PathToken.literal(name.toString()));
	}

	@Override
	public RoutePatternBuilder folder(String name) {
		// The name goes in as a literal first, so the separator that follows always passes the
		// no-consecutive-separators check.
		file(name);
		return add(PathToken.separator());
	}

	@Override
	public RoutePatternBuilder glob() throws IllegalStateException {
		add(PathToken.glob());
		return this;
	}

	@Override
	public RoutePatternBuilder parameter(RoutePattern.ParameterModifier modifier, Iterable<String> names) throws IllegalArgumentException, IllegalStateException {
		// With one name the token is a plain parameter, and with two or more it is a compound
		// parameter. An empty iterable is rejected here, before any token is added.
		int size = Iterables.size(names);
		if (size == 0) {
			throw new IllegalArgumentException("Must supply at least one parameter name");
		} else if (size == 1) {
			add(PathToken.parameter(Iterables.first(names), modifier));
		}
		else {
			add(PathToken.compoundParameter(names, modifier));
		}
		return this;
	}

	@Override
	public RoutePatternBuilder parameter(RoutePattern.ParameterModifier modifier, String name) throws IllegalArgumentException {
		add(PathToken.parameter(name, modifier));
		return this;
	}

	@Override
	public RoutePatternBuilder parameter(String name) throws IllegalArgumentException, IllegalStateException {
		return parameter((RoutePattern.ParameterModifier)null, name);
	}

	@Override
	public RoutePatternBuilder pop() {
		// Tokens are held newest first, so pop() removes the most recently added token. It does
		// not reset the pattern type, so popping a glob or parameter still builds that kind of
		// pattern.
		tokens.pop();
		return this;
	}

	@Override
	public RoutePattern.Builder prefix(CharSequence basePath) {
		// normalize the base path
		String normalized = normalizeBasePath(basePath);
		
		// now parse the base path pattern
		RoutePattern prefix = parse(normalized);
		
		// get those tokens out.  remember that the tokens are in reverse order
		List<PathToken> prefixTokens = new ArrayList<>();
		// The parsed prefix yields tokens in path order. Reversing them and using addLast puts
		// them after the existing tokens in the newest-first deque, so they sit at the front of
		// the built path.
		Iterables.add(prefixTokens, prefix.tokens());
		
		// finally add the prefix to the list of tokens
		for (PathToken token : Iterables.reverse(prefixTokens)) {
			// Adding at the tail skips the validation in add(PathToken). The prefix is therefore
			// trusted to combine with whatever tokens were already pushed.
			tokens.addLast(token);
		}
		
		return this;
	}

	/**
	 * Give the string representation of the RoutePattern literal.
	 */
	@Override
	public String toString() {
		return Iterables.join(tokens, "");
	}
	
	/**
	 * Add the tokens to the rest of the current path elements of the builder.  Also
	 * re-validates that the sequence uri pattern is correct.
	 * 
	 * @param tokens
	 * 			The tokens to add
	 * 
	 * @throws IllegalArgumentException
	 * 			A token had an error creating its path element
	 * @throws IllegalStateException
	 * 			An invalid token sequence is about to be built
	 */
	final RoutePatternBuilder add(Iterable<PathToken> tokens) {
		
		// process each token
		for (PathToken token : tokens) {
			
			// validate each token added
			add(token);
		}
		
		return this;
	}

	/**
	 * Adds the token to the request pattern.  A token is added individually
	 * instead of manipulating a list of previous tokens (path elements) to make
	 * sure the built route pattern is always valid.
	 * 
	 * @param token
	 * 			The token to add
	 * 
	 * @throws IllegalArgumentException
	 * 			The token had an error creating the path element
	 * @throws IllegalStateException
	 * 			The built sequence is invalid
	 */
	final RoutePatternBuilder add(PathToken token) throws IllegalArgumentException, IllegalStateException {
		
		// first make sure that we have a valid sequence of tokens.  the head 
		// tells us one part of it
		Iterator<PathToken> tokens = this.tokens.iterator();
		
		// deal with building the sequence of tokens
		if (tokens.hasNext()) {		
			// Because the deque is newest first, the first element the iterator returns is the
			// token that was added last.
			PathToken head = tokens.next();
			
			// first make sure we do not have consecutive separators and that the token
			// is being preceded by a separator
			if (token.type().equals(PathToken.Type.SEPARATOR)) {
				// For example, "a//b" fails here on its second separator.
				if (PathToken.Type.SEPARATOR == head.type()) {
					throw new IllegalStateException("Cannot have consecutive path separators");
				}
			}
			
			// else we are not adding a separator, so make sure we are preceded by one
			else if (PathToken.Type.SEPARATOR != head.type()) {	
					// Every non-separator token after the first must follow a separator, so two
					// literals can never be adjacent.
					throw new IllegalStateException("Must be preceded by a path separator: " + token.type());
			}
			
			// else check the element before the separator.  if the requested
			// sequence is illegal, then we always throw an error.
			else if (tokens.hasNext()) {
				// This is the element before the separator, the previous path segment, and it
				// decides whether anything may follow it.
				PathToken precedingElement = tokens.next();
				
				// make sure the path elements are valid together
				validate(precedingElement, token);	
			}			
		}
		
		// finally, set the type.  don't set if its a separator or literal since
		// that's part of the default anyway.  remember that we have reverse 
		// order.
		if (token.type() == PathToken.Type.GLOB) {
			// Once set to GLOB or PARAMETER, the type is never reset to LITERAL by adding later
			// literals or separators.
			this.type = PathToken.Type.GLOB;
		}
		if (token.type() == PathToken.Type.PARAMETER) {
			this.type = PathToken.Type.PARAMETER;
		}
		if (token.type() == PathToken.Type.COMPOUND_PARAMETER) {
			this.type = PathToken.Type.PARAMETER;
		}
		
		// we are now valid, so add the token to the sequence
		this.tokens.push(token);
		return this;
	}
	
	/**
	 * Check if there are conflicting tokens for the given type being added.
	 * 
	 * @param tokens
	 * 			The tokens added
	 * @param type
	 * 			The type of token being added
	 * 
	 * @throws IllegalStateException
	 * 			The type being added conflicts with other path elements
	 */
	private void checkForConflictingTypes(Deque<PathToken> tokens, PathToken.Type type) {
		
		// deal with adding a glob
		if (PathToken.Type.GLOB == type) {	
			// This scans every token already added, not only the neighbours, so glob and named
			// parameters can never be mixed anywhere in a pattern.
			for (PathToken token : tokens) {
				if ((token.type() == PathToken.Type.PARAMETER)
						|| (token.type() == PathToken.Type.COMPOUND_PARAMETER)) {
					throw new IllegalStateException("Cannot add Glob to a Named Pattern");
				}
			}
		}
		
		// else deal with adding a parameter
		else if ((PathToken.Type.PARAMETER == type)
				|| (PathToken.Type.COMPOUND_PARAMETER == type)) {
			for (PathToken token : tokens) {
				if (token.type() == PathToken.Type.GLOB) {
					throw new IllegalStateException("Cannot add Named Parameter to a Glob Pattern");
				}
			}
		}
	}
	
	/**
	 * Normalize the path to make sure it always ends in a / character.
	 * 
	 * @param basePath
	 * 			The base path being used
	 * 
	 * @return The normalized version
	 */
	private String normalizeBasePath(CharSequence basePath) {
		StringBuilder b = new StringBuilder(basePath);
		// This throws on an empty basePath because charAt(-1) is out of range. "api" becomes
		// "api/", and "api/" stays unchanged.
		if (b.charAt(b.length() - 1) != '/') {
			b.append('/');
		}
		
		return b.toString();
	}

	/**
	 * Return the built up list of tokens.  Always keep track of them in a reverse list.  We do this
	 * so we can keep track of the last element easily.  This calls saves off last elements that 
	 * when determining the next token.  Return the tokens in order.
	 * 
	 * @return The list of tokens to handle
	 */
	private TailedIterable<PathToken> tokens() {
		// The deque is newest first, so reversing it yields the tokens in path order for the
		// pattern implementations.
		return Iterables.reverse(tokens);
	}
	
	/**
	 * Validate that the token sequence is valid before adding the token.
	 * 
	 * @param previous
	 * 			The previous token that was added
	 * @param token
	 * 			The current token begin considered
	 */
	private void validate(PathToken previous, PathToken token) {
		
		// nothing may follow a glob
		if (PathToken.Type.GLOB == previous.type()) {
			// A trailing glob consumes the rest of the path, so any further segment can never be
			// reached.
			throw new IllegalStateException("Glob must be final element");
		}
		
		// else see if we are handling the special cases of eager or optional since
		// they must always be at the end of the sequence
		else if (PathToken.Type.PARAMETER == previous.type()) {
			if (previous.modifier() != null) {
				if (previous.modifier() == RoutePattern.ParameterModifier.EAGER) {
					throw new IllegalStateException("Eager named parameter must be final element");
				}
				else if (previous.modifier() == RoutePattern.ParameterModifier.OPTIONAL) {
					throw new IllegalStateException("Optional named parameter must be final element");
				}
			}
		}	
		
		// now make sure there are no conflicting types
		checkForConflictingTypes(tokens, token.type());
	}
	
	/**
	 * Parse the pattern to see what type of RoutePattern should be built and turned
	 * into a RoutePattern.  A leading / is ignored.
	 *  
	 * @param pattern
	 * 			The pattern being parsed
	 * 
	 * @return The built route pattern
	 */
	static RoutePattern parse(CharSequence pattern) {
		
		// make sure we got a non-null path being tokenized
		if (pattern == null) {
			// The NPE is thrown explicitly, so a null input fails here rather than inside
			// toString().
			throw new NullPointerException();
		}
		
		// now process the path if we have a valid one
		String text = pattern.toString();
		
		// check if its a named pattern
		if (text.indexOf(':') != -1) {
			// Precedence runs ':' first, then '*'. A pattern containing both is parsed as a named
			// pattern, and its glob token is then rejected by the conflict check.
			return parseNamedPattern(text);
		}
		
		// else check if its a glob pattern
		else if (text.indexOf("*") != -1) {
			return parseGlobPattern(text);
		}
		
		// else it must be a literal
		else {
			return parseLiteralPattern(text);
		}
	}
	
	/**
	 * Helper method which will parse the Glob pattern to generate a {@link GlobPattern}.
	 * 
	 * @param text
	 * 			The text to parse
	 * 
	 * @return The GlobPattern
	 * 
	 * @throws IllegalArgumentException
	 * 			There was a parsing error
	 */
	private static GlobPattern parseGlobPattern(String text) {
		try {
			
			// get the real text to parse
			if (text.startsWith("/")) {
				// Only one leading slash is removed, so "//a" still begins with a separator token.
				text = text.substring(1);
			}
			
			// now parse out the url pattern
			RoutePatternBuilder b = new RoutePatternBuilder();
			StringReader r = new StringReader(text);
			ParserBase p = new GlobParser(r);
			for (PathToken token = p.next(); token != null; token = p.next()) {
				b.add(token);
			}
		
			// finally converge in a url pattern
			return (GlobPattern)b.build();
		}
		
		// catch the IllegalStateException so we can rethrow it as a 
		// IllegalArgumentException instead
		catch (IllegalStateException e) {
			// Sequence errors from add() surface to callers of parse as IllegalArgumentException,
			// matching the RoutePatterns contract.
			throw new IllegalArgumentException("Error parsing pattern, reason: " + e.getMessage(), e);
		}
	}
	
	/**
	 * Helper method which will parse the literal pattern to generate a {@link RoutePattern}.
	 * 
	 * @param text
	 * 			The text to parse
	 * 
	 * @return The literal RoutePattern
	 * 
	 * @throws IllegalArgumentException
	 * 			There was a parsing error
	 */
	private static RoutePattern parseLiteralPattern(String text) {
		try {
			
			// get the real text to parse
			if (text.startsWith("/")) {
				text = text.substring(1);
			}
			
			// now parse out the url pattern
			RoutePatternBuilder b = new RoutePatternBuilder();
			StringReader r = new StringReader(text);
			ParserBase p = new LiteralParser(r);
			for (PathToken token = p.next(); token != null; token = p.next()) {
				b.add(token);
			}
		
			// finally converge in a rest pattern
			return b.build();
		}
		
		// catch the IllegalStateException so we can rethrow it as a 
		// IllegalArgumentException instead
		catch (IllegalStateException e) {
			throw new IllegalArgumentException("Error parsing pattern, reason: " + e.getMessage(), e);
		}
	}
	
	/**
	 * Helper method which will parse the named pattern to generate a {@link NamedPattern}.
	 * 
	 * @param text
	 * 			The text to parse
	 * 
	 * @return The NamedPattern
	 * 
	 * @throws IllegalArgumentException
	 * 			There was a parsing error
	 */
	private static NamedPattern parseNamedPattern(String text) {
		try {
			
			// get the real text to parse
			if (text.startsWith("/")) {
				text = text.substring(1);
			}
			
			// now parse out the url pattern
			RoutePatternBuilder b = new RoutePatternBuilder();
			StringReader r = new StringReader(text);
			ParserBase p = new NamedPatternParser(r);
			for (PathToken token = p.next(); token != null; token = p.next()) {
				b.add(token);
			}
		
			// finally converge in a url pattern
			return (NamedPattern)b.build();
		}
		
		// catch the IllegalStateException so we can rethrow it as a 
		// IllegalArgumentException instead
		catch (IllegalStateException e) {
			throw new IllegalArgumentException("Error parsing pattern, reason: " + e.getMessage(), e);
		}
	}
	
	/**
	 * Build the route pattern depending on the type included in the pattern.
	 * 
	 * @param type
	 * 			The type of pattern to build
	 * 
	 * @param tokens
	 * 			The ordered list of tokens used to build the sequences
	 * 
	 * @return The route pattern instance
	 */
	private static RoutePattern routePattern(PathToken.Type type, TailedIterable<PathToken> tokens) {
		// This switch is not null-safe, but the type field always starts as LITERAL.
		switch (type) {
			case PARAMETER:
				return new NamedPatternImpl(tokens);
				
			case COMPOUND_PARAMETER:
				return new NamedPatternImpl(tokens);
				
			case GLOB:
				return new GlobPatternImpl(tokens);
				
			default:
				return new LiteralPatternImpl(tokens);
		}
	}

	/**
	 * Holds the current list of tokens to be put into a uri pattern.  We store the list
	 * of tokens in reverse order.  Doing this makes it easier to keep track of the last
	 * token.
	 */
	private final Deque<PathToken> tokens = new ArrayDeque<>();
	
	/**
	 * The type of pattern being built.  By default it is the literal pattern.
	 */
	private PathToken.Type type = PathToken.Type.LITERAL;
}
