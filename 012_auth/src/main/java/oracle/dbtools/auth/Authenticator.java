package oracle.dbtools.auth;

import javax.security.auth.callback.CallbackHandler;

/**
 * Verifies the credentials obtained through a {@link CallbackHandler}.
 */
public interface Authenticator {
	/**
	 * Return unknown() rather than null when there is no opinion, because Authenticators calls
	 * status() on every result.
	 */
	AuthenticationResult authenticate(CallbackHandler callbackHandler);
}
