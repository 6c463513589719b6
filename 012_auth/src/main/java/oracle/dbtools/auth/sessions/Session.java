/*
 * A validated session: its CSRF token and the authenticated principal.
 */
package oracle.dbtools.auth.sessions;

import oracle.dbtools.auth.RoleBasedPrincipal;

public interface Session {

	String csrfToken();

	RoleBasedPrincipal principal();
}
