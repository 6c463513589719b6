/*
 * Authenticates through WebLogic's security service. Only the identity domain is requested here.
 * The same handler is then given to WebLogic's login, which asks it for whatever credentials it
 * needs. A returned subject is mapped to principals within that domain. A null subject, a login
 * failure, an unsupported callback or an I/O error gives an unknown result.
 */
package oracle.dbtools.auth.container.wls;

import java.io.IOException;
import java.security.Principal;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.container.ContainerAuthenticator;
import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.auth.domain.IdentityDomainCallback;
import oracle.dbtools.auth.principal.PartyPrincipals;
import oracle.dbtools.plugin.api.logging.Log;

import weblogic.security.services.Authentication;

public class WebLogicAuthenticator implements ContainerAuthenticator {

	private final Log log;
	/**
	 * Mapper from WebLogic subjects to party principals, built once per authenticator.
	 */
	private final WebLogicSubjects subjects;

	public WebLogicAuthenticator(final Log log) {
		this.log = log;
		this.subjects = new WebLogicSubjects(log, PartyPrincipals.instance());
	}

	@Override
	public AuthenticationResult authenticate(final CallbackHandler callbackHandler) {
		try {
			// Obtain the identity domain the user is expected to belong to
			IdentityDomainCallback i = new IdentityDomainCallback();
			Callback[] callbacks = { i };
			// If the handler does not support IdentityDomainCallback, the resulting
			// UnsupportedCallbackException is caught below and yields unknown.
			callbackHandler.handle(callbacks);
			IdentityDomain identityDomain = i.getIdentityDomain();
			// Login via WebLogic and map the resulting subject to principals within the identity domain
			Subject subject = Authentication.login(callbackHandler);
			if(subject != null) {
				Iterable<Principal> principals = subjects.toPrincipals(identityDomain, subject);
				return AuthenticationResult.valid(principals);
			} else {
				log.finest("No WebLogic subject found");
			}
		} catch(LoginException | UnsupportedCallbackException | IOException e) {
			log.finest(e);
		}
		return AuthenticationResult.unknown();
	}
}
