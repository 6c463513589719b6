/*
 * Adds an authorization constraint check ahead of an existing security config, taking over its
 * constraint, realm and logon realm.
 */
package oracle.dbtools.rt.authentication;

import java.security.Principal;

import oracle.dbtools.auth.AuthenticationStatus;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;

public class IdentityDomainSecurityConfig extends SecurityConfig {

	public IdentityDomainSecurityConfig(SecurityConfig securityConfig, AuthorizationConstraint authConstraint) {
		super(securityConfig.constraint(), securityConfig.realm(), securityConfig.logonRealm());
		this.authConstraint = authConstraint;
	}

	@Override
	public AuthenticationStatus authorize(CompoundPrincipal principal) {
		Principal identity = principal.primary();
		// The constraint sees only the primary principal. A rejection returns NOT_AUTHORIZED
		// without running the superclass checks; otherwise those checks decide.
		boolean authorized = authConstraint.authorized(identity);
		if( !authorized) {
			return AuthenticationStatus.NOT_AUTHORIZED;
		}
		return super.authorize(principal);
	}
	
	private final AuthorizationConstraint authConstraint;
}
