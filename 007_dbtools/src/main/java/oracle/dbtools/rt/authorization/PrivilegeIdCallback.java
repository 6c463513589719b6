/*
 * Carries a TenantIdentifier back from a PrivilegeIdCallbackHandler, which fills it in before
 * delegating. It stays null until handled, or when the handler's config has no identifier.
 */
package oracle.dbtools.rt.authorization;

import javax.security.auth.callback.Callback;

import oracle.dbtools.rt.home.tenants.TenantIdentifier;

/**
 * To obtain the privilege {@linkplain TenantIdentifier} from a
 * {@linkplain PrivilegeIdCallbackHandler}.
 */
public class PrivilegeIdCallback implements Callback {
	
	private TenantIdentifier privilegeId;
	
	public TenantIdentifier getPrivilegeId() {
		return privilegeId;
	}

	public void setPrivilegeId(TenantIdentifier privilegeId) {
		this.privilegeId = privilegeId;
	}

	@Override
	public String toString() {
		return "PrivilegeIdCallback [privilegeId=" + privilegeId + "]";
	}
	
}
