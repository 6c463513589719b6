package oracle.dbtools.rt.authentication;

import oracle.dbtools.auth.AuthenticationScope;

/**
 * This indicates an authentication realm. Each realm represents a class of
 * related resources. All resource within an authentication realm are treated
 * equivalently and access is identical to all resource within that realm. e.g.
 * Once a user is authenticated, access to all resource within the same realm
 * are authorized.
 */
public enum AuthenticationRealm {

	/**
	 * Anonymous access, a request for logon will always succeed.
	 */
	LOGON(AuthenticationScope.IGNORE_SESSIONS),
	/**
	 * Anonymous access.
	 */
	NONE(AuthenticationScope.IGNORE_SESSIONS),
	/**
	 * HTTP with basic authentication. (Client based)
	 */
	OAUTH_CLIENT(AuthenticationScope.IGNORE_SESSIONS),
	/**
	 * OAuth2 Resource Owner Password Credentials Grant.
	 */
	RESOURCE_OWNER(AuthenticationScope.IGNORE_SESSIONS),
	/**
	 * HTTP with basic authentication.
	 */
	RESOURCE_TEMPLATES(AuthenticationScope.ALL),
	/**
	 * HTTP with basic authentication.
	 */
	SESSION(AuthenticationScope.ALL),
	/**
	 * Realms using IGNORE_SESSIONS do not authenticate from an existing session;
	 * RESOURCE_TEMPLATES and SESSION use all scopes.
	 */
	;

	private AuthenticationRealm(AuthenticationScope scope) {
		this.authScope = scope;
	}

	public AuthenticationScope authScope() {
		return authScope;
	}

	private final AuthenticationScope authScope;

}
