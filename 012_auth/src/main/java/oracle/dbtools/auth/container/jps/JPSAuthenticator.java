/*
 * Authenticates against a JPS login context scoped to an identity domain. A first callback round
 * asks only for the user name and the identity domain. When both are present, the original handler
 * is wrapped with that domain and handed to a user-authentication login context, which drives any
 * further callbacks itself. The resulting subject becomes an end-user principal plus the role
 * principals the domain accepts. Any Throwable, or a missing name or domain, gives an unknown
 * result.
 */
package oracle.dbtools.auth.container.jps;

import java.security.Principal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.login.LoginContext;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.container.ContainerAuthenticator;
import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.auth.domain.IdentityDomainCallback;
import oracle.dbtools.auth.domain.WithIdentityDomainCallbackHandler;
import oracle.dbtools.auth.principal.PartyPrincipal;
import oracle.dbtools.auth.principal.PartyPrincipals;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.security.jps.internal.api.jaas.module.JpsLoginModuleFactory;
import oracle.security.jps.internal.api.jaas.module.JpsLoginModuleType;

public class JPSAuthenticator implements ContainerAuthenticator {

	private final PartyPrincipals principals;
	private final Log log;
	/**
	 * Principals whose class has this exact name are treated as the user rather than a role and
	 * are skipped; the comparison uses the class name string.
	 */
	private final static String USER_CLASS = "weblogic.security.principal.WLSUserImpl";

	public JPSAuthenticator(final Log log) {
		this.log = log;
		this.principals = PartyPrincipals.instance();
	}

	@Override
	public AuthenticationResult authenticate(final CallbackHandler callbackHandler) {
		try {
			// Retrieve the user name and Identity Domain, which we must have, and if these are available then perform a
			// simple scoped login using the existing callback handler
			NameCallback n = new NameCallback("username");
			IdentityDomainCallback i = new IdentityDomainCallback();
			Callback[] callbacks = { n, i };
			callbackHandler.handle(callbacks);
			String name = n.getName();
			IdentityDomain identityDomain = i.getIdentityDomain();
			if((name != null) && identityDomain.hasIdentityDomain()) {
				// Perform the authentication against the supplied identity domain
				log.fine("Authenticating within identity domain: " + identityDomain);
				CallbackHandler tenantedCallbackHandler = new WithIdentityDomainCallbackHandler(callbackHandler, identityDomain);
				JpsLoginModuleFactory factory = JpsLoginModuleFactory.getLoginModuleFactory();
				// A fresh Subject is given to the login context, and the authenticated subject is
				// read back from the context after login.
				Subject s = new Subject();
				LoginContext lc = factory.getLoginContext(JpsLoginModuleType.USER_AUTHENTICATION, s, tenantedCallbackHandler);
				lc.login();
				Subject authnSubject = lc.getSubject();
				// This local set shadows the field of the same name; the PartyPrincipals factory
				// is reached through this.principals.
				Set<Principal> principals = authnSubject.getPrincipals();
				List<Principal> all = new ArrayList<Principal>();
				PartyPrincipal userPrincpal = this.principals.endUser(name).identityDomain(identityDomain).build();
				all.add(userPrincpal);
				for (Principal principal: principals) {
					if(!USER_CLASS.equals(principal.getClass().getName())) {
						String role = principal.getName();
						// Roles the identity domain rejects are dropped, so the result may hold
						// only the user principal.
						if(identityDomain.isValidRole(role)){
							all.add(this.principals.role(role));
						}
					}
				}
				return AuthenticationResult.valid(all);
			}
		} catch(Throwable t) {
			// Login failures and every other Throwable are logged at fine level and turned into an
			// unknown result.
			log.fine(t);
		}
		return AuthenticationResult.unknown();
	}
}
