/*
 * Exposes the container authenticators as an injectable Authenticator service. It wraps the legacy
 * logger in the plugin logging API that ContainerAuthenticators takes and forwards every
 * authentication request to that instance unchanged.
 */
package oracle.dbtools.auth.container.legacy;

import javax.security.auth.callback.CallbackHandler;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.Authenticator;
import oracle.dbtools.auth.container.ContainerAuthenticators;
import oracle.dbtools.common.logging.LegacyLoggingAdaptor;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Service
@Provides(Authenticator.class)
public class LegacyContainerAuthenticatorService implements Authenticator {

	final ContainerAuthenticators authenticators;

	public LegacyContainerAuthenticatorService() {
		oracle.dbtools.plugin.api.logging.Log log = new LegacyLoggingAdaptor(LOG);
		authenticators = new ContainerAuthenticators(log);
	}

	@Override
	public AuthenticationResult authenticate(final CallbackHandler callbackHandler) {
		return authenticators.authenticate(callbackHandler);
	}

	/**
	 * Being static, this is initialised when the class loads, before the constructor wraps it.
	 */
	private static final Log LOG = Log.get(LegacyContainerAuthenticatorService.class);
}
