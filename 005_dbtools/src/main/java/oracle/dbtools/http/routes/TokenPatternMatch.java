package oracle.dbtools.http.routes;

import java.util.Map;

import oracle.dbtools.common.immutables.ImmutableMultiMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.plugin.api.collections.MultiMap;

/**
 * {@code TokenPatternMatch} is a match built from the {@link PathToken}s of a pattern.
 */
class TokenPatternMatch extends RoutePatternMatchImpl implements RoutePatternMatch {

	/**
	 * Constructs a URL pattern match.  It takes the sequence and "matches" against the
	 * given target, which is a URL path.
	 * 
	 * @param tokens
	 * 			The list of tokens in the pattern to be matched
	 * @param rawPath
	 * 			The raw path being matched
	 * @param rawQueryParameters
	 * 			The raw query parameters of the request
	 */
	TokenPatternMatch(Iterable<PathToken> tokens, String rawPath, MultiMap<String,String> rawQueryParameters) {
		super(rawParameters(tokens, rawPath, rawQueryParameters));
	}
	
	/**
	 * Helper method which figures out all the parameters associated with the pattern that is being
	 * matched.  These are parameters that are associated with the matched parameters from the
	 * pattern, followed by the query parameters.
	 * 
	 * @param tokens
	 * 			The list of tokens in the pattern
	 * 
	 * @param rawPath
	 * 			The raw path being decoded
	 * 
	 * @param rawQueryParameters
	 * 			The raw query parameters to append
	 * 
	 * @return The parameters matched
	 * 
	 * @throws IllegalArgumentException
	 * 			The path does not match the tokens
	 */
	private static MultiMap<String,String> rawParameters(Iterable<PathToken> tokens, String rawPath, MultiMap<String,String> rawQueryParameters) {
		
		// determine the list of parameters that are a result of the URL
		// pattern we are comparing over.  create a builder that is used
		// to push the parameters over so we have one append operation.
		ImmutableMultiMap.Builder<String, String> parameters = Immutables.multiMaps().builder();
		
		// convert out the raw path so we can take pass a substring over so each 
		// token can then return its offset.  we skip the prefix '/'
		String text = rawPath;
		// Offset 1 skips the leading '/' of the raw path. For "/a/b", the first token starts at
		// index 1.
		int offset = 1;
		
		// now lets see if we can match against this request pattern.  a token
		// that does not match returns -1, which is an error.
		for (PathToken token : tokens) {
			// Each token returns the offset where the next token begins, or -1 on mismatch, so the
			// tokens must be iterated in path order.
			offset = token.decode(false, text, offset, parameters);
			
			if (offset == -1) {
				// A mismatch throws instead of returning null, so this constructor must only be
				// used for paths already known to match.
				throw new IllegalArgumentException("Does not match this pattern");
			}
		}
		
		// now all the parameters from the url pattern have been collected to
		// we can now iterate over all the query parameters in the pattern
		// and push them into the the notation.
		for (Map.Entry<String,String> parameter : rawQueryParameters.entries()) {
			String name = parameter.getKey();
			String value = parameter.getValue();
			parameters.add(name, value);
		}
		
		// return the built constant parameter map
		return parameters.build();
	}
}
