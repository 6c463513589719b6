package oracle.dbtools.http.routes;

import oracle.dbtools.plugin.api.collections.MultiMap;

/**
 * A {@code RoutePatternMatch} is a match instance used to determine if a {@link RoutePattern} matches 
 * a given path.  It provides the details of the match process which includes the parameters.
 */
public interface RoutePatternMatch {
	
	/**
	 * Returns the list of parameters associated with the pattern that was matched.
	 * It decodes any percent values associated with the URL encoding definition.
	 * 
	 * @return The list of parameters matched
	 */
	public MultiMap<String, String> parameters();
	
	/**
	 * Returns the list of parameters associated with the pattern that was matched.
	 * It decodes any parameters that may be percent values that need to decoded.
	 * 
	 * @param decode
	 * 			If the parameters should be decoded or not
	 * 
	 * @return The associated parameters
	 */
	public MultiMap<String, String> parameters(boolean decode);
	
}
