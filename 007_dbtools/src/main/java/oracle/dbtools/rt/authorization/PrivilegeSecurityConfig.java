package oracle.dbtools.rt.authorization;

import oracle.dbtools.rt.authentication.SecurityConfig;
import oracle.dbtools.rt.authentication.SecurityConfigs;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;

/**
 * To link a {@linkplain TenantIdentifier} to a security-configuration, so that a
 * {@linkplain PrivilegeIdCallbackHandler} can deliver it through a
 * {@linkplain PrivilegeIdCallback}.
 * 
 * Uses the constraint and realms of {@linkplain SecurityConfigs#SECURE_REST_SERVICE}.
 */
public class PrivilegeSecurityConfig extends SecurityConfig {
	
	private final TenantIdentifier id;
	
	public PrivilegeSecurityConfig(TenantIdentifier id) {
		// Only the id differs from the secure REST service configuration; constraint, realm and
		// logon realm are copied from it.
		super(SecurityConfigs.SECURE_REST_SERVICE.constraint(), 
				SecurityConfigs.SECURE_REST_SERVICE.realm(), 
				SecurityConfigs.SECURE_REST_SERVICE.logonRealm());
		this.id = id;
	}

	public TenantIdentifier id() {
		return id;
	}
	
}
