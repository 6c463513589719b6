/*
 * Handles the sign-in form POST by authenticating the submitted form fields. On success it creates
 * a first-party session token and passes it to the sign-in state; otherwise it reports the failure
 * through that state. The state is taken from the flow before authenticating. The same form
 * callback handler is reused afterwards to learn which identity domain the credentials belong to.
 */
package oracle.dbtools.signin;

import java.io.IOException;

import javax.inject.Inject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.Authenticators;
import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.auth.domain.IdentityDomainCallback;
import oracle.dbtools.auth.sessions.SecurityToken;
import oracle.dbtools.auth.sessions.Sessions;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;

@Provides
@Dispatches({
	@PathTemplate("/sign-in/check"),
})
public class SignInCheck extends HttpServlet {

	private final Authenticators authenticators;
	private final SignInFlow flow;
	private final Sessions sessions;

	@Inject
	SignInCheck(Authenticators auth, Sessions sessions, SignInFlow flow){
		this.authenticators = auth;
		this.sessions = sessions;
		this.flow = flow;
	}
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// Read before authentication, so either outcome is written through the state of this
		// request.
		SignInState state = flow.state(req);
		
		CallbackHandler httpForm = new HTMLFormAuthentication(req);
		AuthenticationResult result = authenticators.authenticate(httpForm);
		
		if (result.isValid()) {
			IdentityDomainCallback callback = new IdentityDomainCallback();
			try {
				// The form handler must support the identity domain callback; if it does not, the
				// request fails with an IllegalStateException and no session is created.
				httpForm.handle(new Callback[] { callback });
			} catch (UnsupportedCallbackException e) {
				throw new IllegalStateException(e);
			}
			IdentityDomain identityDomain = callback.getIdentityDomain();
			SecurityToken firstPartyToken = this.sessions.create(SecurityToken.Kind.FIRST_PARTY, identityDomain, result, null);
			if (firstPartyToken == null)
				throw new IllegalStateException();
			
			try {
				state.sessionCreated(resp,firstPartyToken);
			} finally {
				invalidateSession(req);
			}
		}
		else 
			state.authenticationFailed(resp);
	}
	
	
	private void invalidateSession(HttpServletRequest req) {
		HttpSession session = req.getSession(false);
		if (session != null)
			session.invalidate();
	}
	private static final long serialVersionUID = 5272834519251220628L;

}
