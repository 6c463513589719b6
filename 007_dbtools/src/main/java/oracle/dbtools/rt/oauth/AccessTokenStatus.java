package oracle.dbtools.rt.oauth;

/**
 * Access token status.
 * 
 */
public enum AccessTokenStatus {

	/**
	 * Access token expired.
	 * 
	 * <p>
	 * Return to the user {@code www_authenticate} challenge.
	 * </p>
	 */
	EXPIRED,

	/**
	 * Access token invalid scope for the request made.
	 * 
	 * <p>
	 * Return to the user {@code scope} and grant options challenge.
	 * </p>
	 */
	INSUFFICENT_AUTHORITY,

	/**
	 * Access token not in expected format.
	 * 
	 * <p>
	 * Discarded
	 * <p>
	 */
	UNKNOWN,

	/**
	 * Access token valid.
	 */
	VALID

}
