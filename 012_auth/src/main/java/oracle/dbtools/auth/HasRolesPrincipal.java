package oracle.dbtools.auth;

import java.security.Principal;

/**
 * A principal that knows the full list of its roles.
 */
public interface HasRolesPrincipal extends Principal {
	/**
	 * AuthenticationResult.valid turns each of these into a role principal that follows the user
	 * principal.
	 */
	Iterable<String> roles();
}
