package oracle.dbtools.plugin.api.http.annotations;

/**
 * Whether a request path is checked for bad syntax before dispatch.
 */
public enum PathSyntaxPolicy {
	/**
	 * The path is checked before dispatch.
	 */
	CHECK,

	/**
	 * The path is dispatched unchecked.
	 */
	IGNORE;
}
