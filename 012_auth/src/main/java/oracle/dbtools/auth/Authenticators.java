package oracle.dbtools.auth;

import javax.inject.Inject;
import javax.security.auth.callback.CallbackHandler;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Asks every {@link Authenticator} in turn; the first result that is not unknown is the answer.
 */
@Provides
public class Authenticators {

	private final Iterable<Authenticator> authenticators;

	@Inject
	public Authenticators(final Iterable<Authenticator> authenticators) {
		this.authenticators = authenticators;
	}

	public AuthenticationResult authenticate(final CallbackHandler callbackHandler) {
		// The iteration order of the injected authenticators decides precedence. Once one gives a
		// known result, the rest are not asked.
		for (Authenticator authenticator : authenticators) {
			final AuthenticationResult result = authenticator.authenticate(callbackHandler);
			if (result.status() != AuthenticationStatus.UNKNOWN) {
				return result;
			}
		}
		// Also returned when no authenticator is injected.
		return AuthenticationResult.unknown();
	}
}
