/*
 * Decides only whether a resource-template request is public. When the callback handler yields no
 * scope identifier it returns a public-resource result; when it yields one it returns UNKNOWN,
 * leaving the decision to other authenticators.
 */
package oracle.dbtools.rt.authentication;

import javax.security.auth.callback.CallbackHandler;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.AuthenticatorBase;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;
import oracle.dbtools.rt.oauth.ScopeAuthorizationPolicies;

/**
 * Treats requests without a scope identifier as public resources, otherwise
 * leaves the decision to other authenticators.
 */
@Service(priority = -1)
@Authenticates(AuthenticationRealm.RESOURCE_TEMPLATES)
public class NotAuthorizedHandler extends AuthenticatorBase implements RealmAuthenticator {
	@Override
	public AuthenticationResult authenticate(CallbackHandler callbackHandler) {
		TenantIdentifier scopeId = ScopeAuthorizationPolicies.scope(callbackHandler);
		if (scopeId == null) {
			return AuthenticationResult.publicResource();
		}

		return AuthenticationResult.unknown();
	}
}
