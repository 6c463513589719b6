package oracle.dbtools.auth;

import javax.security.auth.callback.CallbackHandler;

/**
 * Base for authenticators that verify an existing session. They are skipped (the result is
 * unknown) when the request's {@link AuthenticationScope} ignores sessions, unless that is the
 * scope they expect.
 */
public abstract class SessionAuthenticatorBase extends AuthenticatorBase {

	/**
	 * Set once by the constructor; a subclass built for IGNORE_SESSIONS is the only kind that
	 * still runs on requests that ignore sessions.
	 */
	private final AuthenticationScope expectedScope;

	protected SessionAuthenticatorBase() {
		// With ALL as the expected scope, requests that ignore sessions skip this authenticator.
		this(AuthenticationScope.ALL);
	}

	protected SessionAuthenticatorBase(final AuthenticationScope expectedScope) {
		this.expectedScope = expectedScope;
	}

	@Override
	public AuthenticationResult authenticate(final CallbackHandler callbackHandler) {
		final EnumCallback<AuthenticationScope> scope = new EnumCallback<AuthenticationScope>(AuthenticationScope.class);
		// When callback reports false, the scope counts as not ignoring sessions and verification
		// goes ahead.
		if (callback(callbackHandler, scope) && scope.get() == AuthenticationScope.IGNORE_SESSIONS
				&& expectedScope != AuthenticationScope.IGNORE_SESSIONS) {
			return AuthenticationResult.unknown();
		}
		return verify(callbackHandler);
	}

	/** Verifies the session the callbacks lead to */
	protected abstract AuthenticationResult verify(CallbackHandler callbackHandler);
}
