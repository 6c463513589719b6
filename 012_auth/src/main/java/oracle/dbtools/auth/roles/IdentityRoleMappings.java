/*
 * Maps roles unchanged, returning a new list filled from the given role names.
 */
package oracle.dbtools.auth.roles;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import oracle.dbtools.common.util.Iterables;

public class IdentityRoleMappings implements RoleMappings {

  public IdentityRoleMappings() {
      super();
  }

  @Override
  public Collection<String> mapRoles(Iterable<String> _roles) {
    // A fresh list is returned, so callers can change the result without touching the input.
    final List<String> roles = new ArrayList<>();
    Iterables.add(roles, _roles);
    return roles;
  }
}
