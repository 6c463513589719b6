/*
 * Wraps another CallbackHandler. It fills every PrivilegeIdCallback in a batch with the identifier
 * taken once at construction, then passes the whole batch to the wrapped handler.
 */
package oracle.dbtools.rt.authorization;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

import oracle.dbtools.rt.authentication.SecurityConfig;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;

/**
 * Decorate a {@linkplain CallbackHandler} to respond to {@linkplain PrivilegeIdCallback}'s
 * with the {@linkplain TenantIdentifier} of a {@linkplain PrivilegeSecurityConfig}.
 * 
 */
public class PrivilegeIdCallbackHandler implements CallbackHandler {

	private final TenantIdentifier privilegeId;

	private final CallbackHandler target;
	
	public PrivilegeIdCallbackHandler(CallbackHandler target, SecurityConfig conf) {
		this.target = target;
		// Stays null unless conf is a PrivilegeSecurityConfig, so callbacks then receive null.
		TenantIdentifier id = null;
		if (conf instanceof PrivilegeSecurityConfig) {
			id = ((PrivilegeSecurityConfig)conf).id();
		}
		this.privilegeId = id;
	}
	
	@Override
	public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
		for (Callback callback : callbacks) {
			if (callback instanceof PrivilegeIdCallback) {
				((PrivilegeIdCallback)callback).setPrivilegeId(privilegeId);
			}
		}
		// Delegation follows the filling, so the target sees the identifier already set; its
		// exceptions propagate unchanged.
		target.handle(callbacks);
	}
	
}
