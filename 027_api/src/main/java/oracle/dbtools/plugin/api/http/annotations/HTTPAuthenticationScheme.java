package oracle.dbtools.plugin.api.http.annotations;

/**
 * The HTTP authentication schemes a resource offers in its challenge.
 */
public enum HTTPAuthenticationScheme {
	/**
	 * The only scheme; an empty list offers none.
	 */
	BASIC;
}
