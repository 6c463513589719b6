package oracle.dbtools.plugin.api.http.annotations;

/**
 * Who may see a resource's documentation: anyone, or only authorized callers.
 */
public enum DocumentationPolicy {
	/**
	 * Documentation is shown to anyone.
	 */
	PUBLIC,

	/**
	 * Documentation is shown only to authorized callers.
	 */
	AUTHORIZED;
}
