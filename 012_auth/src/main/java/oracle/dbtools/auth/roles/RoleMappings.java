/*
 * Translates a collection of role names into another collection of names.
 */
package oracle.dbtools.auth.roles;

import java.util.Collection;

public interface RoleMappings {
	Collection<String> mapRoles(Iterable<String> _roles);
}
