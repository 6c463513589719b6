package oracle.dbtools.plugin.api.http.annotations;

/**
 * Whether a resource may be shown in a frame: always, never, or only from the same origin.
 */
public enum FramePolicy {
	/**
	 * Framing is allowed from any origin.
	 */
	ALLOW,

	DENY,

	/**
	 * Framing is allowed only from the resource's own origin.
	 */
	SAME_ORIGIN;
}
