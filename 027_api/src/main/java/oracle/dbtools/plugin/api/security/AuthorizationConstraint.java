/*
 * Named access rule that checks a principal and supplies authentication challenges; it redeclares
 * equals and hashCode and adds an equals overload for another constraint.
 */
package oracle.dbtools.plugin.api.security;

import java.security.Principal;

public abstract interface AuthorizationConstraint {
	public abstract String name();

	public abstract AuthenticationChallenge[] challenges();

	public abstract boolean authorized(Principal principal);

	public abstract boolean equals(Object other);

	public abstract boolean equals(AuthorizationConstraint constraint);

	public abstract int hashCode();
}
