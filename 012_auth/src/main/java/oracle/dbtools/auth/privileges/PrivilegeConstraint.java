package oracle.dbtools.auth.privileges;

import oracle.dbtools.plugin.api.security.AuthorizationConstraint;

/**
 * An authorization constraint granted by a named privilege to the users holding any of its roles.
 */
public interface PrivilegeConstraint extends AuthorizationConstraint {
	/**
	 * Holding any one of these roles is enough.
	 */
	Iterable<String> roles();
}
