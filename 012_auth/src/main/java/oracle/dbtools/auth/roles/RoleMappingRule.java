/*
 * A rule giving the role names that a single role name maps to.
 */
package oracle.dbtools.auth.roles;

import java.util.Collection;

public interface RoleMappingRule {
  Collection<String> matches(String _role);
}
