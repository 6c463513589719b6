/*
 * Resolves an authorization constraint for a given name.
 */
package oracle.dbtools.plugin.api.security;

public abstract interface PrivilegeConstraints {
	public abstract AuthorizationConstraint constraint(String name);
}
