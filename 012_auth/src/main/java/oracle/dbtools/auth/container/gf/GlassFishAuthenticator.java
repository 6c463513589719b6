/*
 * Authenticates a user name and password by logging in on the current servlet request and then
 * reading the container's JAAS subject through the JACC policy context. The request, user name,
 * password and identity domain are gathered in one callback round. The result holds an end-user
 * principal for the supplied name in that identity domain, followed by one role principal for each
 * remaining subject principal. The request is logged out in a finally block before returning.
 * Missing input, a login failure or an empty subject gives an unknown result.
 */
package oracle.dbtools.auth.container.gf;

import java.security.Principal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.jacc.PolicyContext;
import javax.security.jacc.PolicyContextException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.AuthenticatorBase;
import oracle.dbtools.auth.HttpServletRequestCallback;
import oracle.dbtools.auth.container.ContainerAuthenticator;
import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.auth.domain.IdentityDomainCallback;
import oracle.dbtools.auth.principal.PartyPrincipal;
import oracle.dbtools.auth.principal.PartyPrincipals;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.plugin.api.logging.Log;

public class GlassFishAuthenticator extends AuthenticatorBase implements ContainerAuthenticator {

	private final Log log;
	private final PartyPrincipals principals;

	public GlassFishAuthenticator(Log log) {
		this.log = log;
		this.principals = PartyPrincipals.instance();
	}

	@Override
	public AuthenticationResult authenticate(final CallbackHandler callbackHandler) {
		HttpServletRequestCallback h = new HttpServletRequestCallback();
		NameCallback u = new NameCallback("user");
		PasswordCallback p = new PasswordCallback("password", false);
		IdentityDomainCallback i = new IdentityDomainCallback();
		callback(callbackHandler, h, u, p, i);
		HttpServletRequest request = h.getRequest();
		String username = u.getName();
		char[] chars = p.getPassword();
		IdentityDomain identityDomain = i.getIdentityDomain();
		// Only the request, name and password are required here; the identity domain is passed on
		// as received.
		if( (request != null) && (username != null) && (chars != null)) {
			try {
				// Attempt to login the user with the given username and password
				request.login(username, new String(chars));
				try {
					// Use JACC to obtain the container subject and treat every principal after the first as a role
					Subject subject = (Subject)PolicyContext.getContext("javax.security.auth.Subject.container");
					// This local set shadows the field of the same name, so the PartyPrincipals
					// factory is reached through this.principals below.
					Set<Principal> principals =  subject.getPrincipals();
					if(!NullOrEmpty.nullOrEmpty(principals)) {
						List<Principal> all = new ArrayList<Principal>();
						// The user principal is built from the supplied name, not read from the
						// subject.
						PartyPrincipal userPrincipal = this.principals.endUser(username).identityDomain(identityDomain).build();
						all.add(userPrincipal);
						for (Principal principal: Iterables.subsequent(principals)) {
							String role = principal.getName();
							all.add(this.principals.role(role));
						}
						return AuthenticationResult.valid(all);
					}
				} catch (PolicyContextException | IllegalArgumentException e) {
					// Failures reading the policy context are logged at finest level; the finally
					// block still logs out, and the method falls through to unknown.
					log.finest(e);
				} finally {
					// Always logout again so the request is left as it was found
					request.logout();
				}
			} catch(ServletException e) {
				// A logout failure in the inner finally also lands here and replaces any pending
				// valid result with unknown.
				log.finest(e);
			}
		}
		return AuthenticationResult.unknown();
	}
}
