package oracle.dbtools.auth.sessions;

/**
 * The tokens issued for one session.
 */
public interface HasSecurityTokens {

	/**
	 * Gets the first party access token.
	 * 
	 * @return the first party token
	 */
	SecurityToken firstPartyToken();

	/**
	 * Gets the token used to renew the access tokens.
	 * 
	 * @return the refresh token
	 */
	SecurityToken refreshToken();

  /**
   * Gets the third party access token.
   * 
   * @return the third party token
   */
  SecurityToken thirdPartyToken();
}
