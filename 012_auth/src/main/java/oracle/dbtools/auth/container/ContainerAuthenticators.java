/*
 * Asks each application-server authenticator in turn and returns the first result whose status is
 * not unknown. When none of them gives an answer, the result is unknown.
 */
package oracle.dbtools.auth.container;

import java.util.Arrays;
import java.util.List;

import javax.security.auth.callback.CallbackHandler;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.AuthenticationStatus;
import oracle.dbtools.auth.container.catalina.CatalinaAuthenticator;
import oracle.dbtools.auth.container.gf.GlassFishAuthenticator;
import oracle.dbtools.auth.container.jps.JPSAuthenticator;
import oracle.dbtools.auth.container.wls.WebLogicAuthenticator;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Asks each known application server's authenticator in turn; the first result that is not
 * unknown is the answer.
 */
public class ContainerAuthenticators {

	private final List<ContainerAuthenticator> authenticators;

	public ContainerAuthenticators(final Log log) {
		// The order is fixed, and the first authenticator to give a result that is not unknown
		// decides the outcome.
		this.authenticators = Arrays.asList(new JPSAuthenticator(log), new WebLogicAuthenticator(log),
				new GlassFishAuthenticator(log), new CatalinaAuthenticator(log));
	}

	public AuthenticationResult authenticate(final CallbackHandler callbackHandler) {
		for (ContainerAuthenticator authenticator : authenticators) {
			AuthenticationResult result = authenticator.authenticate(callbackHandler);
			// Any result that is not unknown ends the search, whether or not it is a success, so
			// later authenticators never get to override an earlier answer.
			if (!AuthenticationStatus.UNKNOWN.equals(result.status())) {
				return result;
			}
		}
		// Reached only when every authenticator returned unknown.
		return AuthenticationResult.unknown();
	}
}
