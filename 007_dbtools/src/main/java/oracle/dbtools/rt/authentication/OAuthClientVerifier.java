package oracle.dbtools.rt.authentication;

import oracle.dbtools.auth.AuthenticationScope;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.rt.RoleBasedPrincipalAuthenticator;

/**
 * Verify the OAuth client application that the request was authenticated as, ignoring sessions.
 */
@Service
@Authenticates(AuthenticationRealm.OAUTH_CLIENT)
public class OAuthClientVerifier extends RoleBasedPrincipalAuthenticator implements RealmAuthenticator {

	/**
	 * The scope handed to the base class is what makes this verifier skip sessions. The role
	 * checks themselves are done by the base class.
	 */
	public OAuthClientVerifier() {
		super(AuthenticationScope.IGNORE_SESSIONS);
	}
}
