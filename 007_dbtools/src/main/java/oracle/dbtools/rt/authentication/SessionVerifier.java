package oracle.dbtools.rt.authentication;

import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.rt.RoleBasedPrincipalAuthenticator;

/**
 * Verify the session state if it exists.
 */
@Service
@Authenticates(AuthenticationRealm.SESSION)
public class SessionVerifier extends RoleBasedPrincipalAuthenticator implements RealmAuthenticator {

}
