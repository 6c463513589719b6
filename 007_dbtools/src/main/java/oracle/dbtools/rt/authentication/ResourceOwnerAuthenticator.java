/*
 * Authenticates the RESOURCE_OWNER realm by polling registered Authenticators through
 * LogonAuthenticatorBase.
 */
package oracle.dbtools.rt.authentication;

import oracle.dbtools.common.service.model.Service;

@Service
@Authenticates(AuthenticationRealm.RESOURCE_OWNER)
public class ResourceOwnerAuthenticator extends LogonAuthenticatorBase implements RealmAuthenticator {
}
