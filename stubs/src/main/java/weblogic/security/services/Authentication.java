/* Stand-in for the maker's application-server authentication service: a small working replacement that runs the
   JDK's JAAS login configured under the name "weblogic". */
package weblogic.security.services;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

public final class Authentication {

	private Authentication() {
	}

	/** Logs in through the callback handler and returns the authenticated subject. */
	public static Subject login(CallbackHandler handler) throws LoginException {
		final LoginContext context;
		try {
			// Needs a JAAS login entry named "weblogic", unlike WebLogic, which authenticates
			// through its security realm's providers.
			context = new LoginContext("weblogic", handler);
		} catch (SecurityException e) {
			throw new LoginException(e.getMessage());
		}
		context.login();
		return context.getSubject();
	}
}
