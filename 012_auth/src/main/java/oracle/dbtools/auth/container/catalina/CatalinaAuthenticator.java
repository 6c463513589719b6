/*
 * Authenticates a user name and password against the servlet container by logging in on the
 * current request, reading the principal the container then reports, and logging out again. The
 * request, user name and password are gathered in one callback round through the handler. The
 * principal's type decides how roles are gathered. A Catalina User yields its own roles and those
 * of its groups, a GenericPrincipal yields its role array, and any other non-null principal yields
 * a name with no roles. A missing input, a failed login or a null principal gives an unknown
 * result rather than an exception.
 */
package oracle.dbtools.auth.container.catalina;

import java.security.Principal;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.AuthenticatorBase;
import oracle.dbtools.auth.HttpServletRequestCallback;
import oracle.dbtools.auth.container.ContainerAuthenticator;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.plugin.api.logging.Log;

import org.apache.catalina.Group;
import org.apache.catalina.Role;
import org.apache.catalina.User;
import org.apache.catalina.realm.GenericPrincipal;

public class CatalinaAuthenticator extends AuthenticatorBase implements ContainerAuthenticator {

	private final Log log;

	public CatalinaAuthenticator(final Log log) {
		this.log = log;
	}

	@Override
	public AuthenticationResult authenticate(final CallbackHandler callbackHandler) {
		// Retrieve the request and credentials from the callbacks
		HttpServletRequestCallback h = new HttpServletRequestCallback();
		NameCallback u = new NameCallback("user");
		PasswordCallback p = new PasswordCallback("password", false);
		// All three callbacks are handled in one round; if the request, name or password comes
		// back null, login is never attempted and the result is unknown.
		callback(callbackHandler, h, u, p);

		HttpServletRequest request = h.getRequest();
		String username = u.getName();
		char[] chars = p.getPassword();
		if( (request != null) && (username != null) && (chars != null)) {
			try {
				// Attempt to login the user with the given username and password
				request.login(username, new String(chars));
				try {
					// Look up the principal now associated with the request and collect its roles, including the
					// roles of any groups the user belongs to
					Principal principal = request.getUserPrincipal();
					if(principal instanceof User) {
						User user = (User)principal;
						// A TreeSet sorts and deduplicates, so a role "admin" held directly and
						// again through a group is added once.
						Set<String> roles = new TreeSet<String>();
						Iterator<Role> userRoles = user.getRoles();
						while(userRoles.hasNext()) {
							roles.add(userRoles.next().getName());
						}
						Iterator<Group> userGroups = user.getGroups();
						while(userGroups.hasNext()) {
							Iterator<Role> groupRoles = userGroups.next().getRoles();
							while(groupRoles.hasNext()) {
								roles.add(groupRoles.next().getName());
							}
						}
						return AuthenticationResult.valid(username).add(roles).build();
					} else if(principal instanceof GenericPrincipal) {
						GenericPrincipal generic = (GenericPrincipal)principal;
						// This branch reports the principal's own name rather than the name that
						// was supplied.
						username = generic.getName();
						String[] roles = generic.getRoles();
						return AuthenticationResult.valid(username).add(Iterables.iterable(roles)).build();
					} else if(principal != null) {
						return AuthenticationResult.valid(principal.getName()).build();
					}
				} finally {
					// Always logout again so the request is left as it was found
					request.logout();
				}
			} catch(ServletException e) {
				// A ServletException from logout in the finally block also lands here, and it
				// discards any pending valid result, so the method returns unknown.
				log.finest(e);
			}
		}
		return AuthenticationResult.unknown();
	}
}
