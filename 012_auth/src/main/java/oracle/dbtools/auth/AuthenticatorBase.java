package oracle.dbtools.auth;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Base for {@link Authenticator}s, asking the callback handler for the values they need.
 */
public abstract class AuthenticatorBase implements Authenticator {

	/**
	 * Asks the handler to fill the callbacks; returns false when the handler cannot.
	 */
	protected boolean callback(final CallbackHandler callbackHandler, final Callback... callbacks) {
		try {
			callbackHandler.handle(callbacks);
			return true;
		} catch (IOException | UnsupportedCallbackException e) {
			return false;
		}
	}

	/**
	 * A failure of the callback handler, rethrown unchecked.
	 */
	protected static RuntimeException wrap(final Exception e) {
		// The given exception becomes the cause, so its stack trace is kept.
		return new IllegalStateException(e);
	}
}
