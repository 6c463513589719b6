/*
 * Session type made from a decoded token's CSRF value and its rebuilt principal.
 */
package oracle.dbtools.auth.sessions.crypto;

import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.sessions.SessionBase;

class CryptoSession extends SessionBase {

	CryptoSession(String csrfToken, RoleBasedPrincipal principal) {
		super(csrfToken, principal);
	}
	
}
