package oracle.dbtools.plugin.api.http.annotations;

/**
 * Whether a resource may be requested from other origins; INHERIT takes the enclosing policy.
 */
public enum CrossOriginSharingPolicy {
	/**
	 * Requests from other origins are accepted.
	 */
	ALLOW,

	DENY,

	/**
	 * Decides nothing itself; the enclosing policy applies.
	 */
	INHERIT;
}
