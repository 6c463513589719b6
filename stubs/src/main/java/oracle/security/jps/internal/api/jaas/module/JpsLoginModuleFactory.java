/* Stand-in for the maker's platform security login module factory: a small working replacement giving JDK JAAS
   login contexts, configured under the login module type's name. */
package oracle.security.jps.internal.api.jaas.module;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

public final class JpsLoginModuleFactory {

	private static final JpsLoginModuleFactory INSTANCE = new JpsLoginModuleFactory();

	private JpsLoginModuleFactory() {
	}

	public static JpsLoginModuleFactory getLoginModuleFactory() {
		return INSTANCE;
	}

	public LoginContext getLoginContext(JpsLoginModuleType type, Subject subject, CallbackHandler handler)
			throws LoginException {
		// The JDK's JAAS configuration must hold an entry of that name, or this throws
		// LoginException.
		return new LoginContext(type.name(), subject, handler);
	}
}
