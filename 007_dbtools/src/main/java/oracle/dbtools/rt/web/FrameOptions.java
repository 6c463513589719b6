package oracle.dbtools.rt.web;

/**
 * Values for the X-Frame-Options header.
 */
public enum FrameOptions {
	/** Always prevent framing. */
	DENY,
	/** Allow framing if the frame is from the same server. */
	SAMEORIGIN,
	;
}
