/*
 * Static helpers that build principals. A trimmed user name becomes an end-user PartyPrincipal and
 * each trimmed role name a role PartyPrincipal. principals(...) returns them as an array with the
 * user first, followed by the roles.
 */
package oracle.dbtools.rt.authentication;

import java.security.Principal;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import oracle.dbtools.auth.principal.PartyPrincipal;
import oracle.dbtools.auth.principal.PartyPrincipals;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.NullOrEmpty;

public abstract class Principals {
  private Principals() {
  }

  public static Principal[] principals(String userName, String... roles) {
    PartyPrincipal user = user(userName);
    return principals(user, roles);
  }

  public static Principal[] principals(PartyPrincipal user, String... roles) {
    Iterable<Principal> rolePrincipals = roles(roles);
    List<Principal> principals = new ArrayList<Principal>();
    principals.add(user);
    Iterables.add(principals, rolePrincipals);
    return principals.toArray(new Principal[principals.size()]);
  }

  public static PartyPrincipal role(String role) {
    if (!NullOrEmpty.nullOrEmpty(role)) {
      role = role.trim();
      return PRINCIPALS.role(role);
    }

    return null;
  }

  /**
   * The LinkedHashSet keeps first-seen order and drops equal principals, so "a", "", "b", "a"
   * yields two principals, a then b. Null or empty names are skipped.
   */
  private static Iterable<Principal> roles(String... roles) {
    Set<Principal> principals = new LinkedHashSet<Principal>(roles.length);
    for (int i = 0; i < roles.length; i++) {
      String role = roles[i];
      if (!NullOrEmpty.nullOrEmpty(role)) {
        principals.add(role(role));
      }
    }

    return principals;
  }

  /**
   * Trimming happens before the second check, so "  " becomes "" and yields null rather than a
   * blank user.
   */
  public static PartyPrincipal user(String name) {
    if (!NullOrEmpty.nullOrEmpty(name)) {
      name = name.trim();
      if (!NullOrEmpty.nullOrEmpty(name)) {
        return PRINCIPALS.endUser(name).build();
      }
    }

    return null;
  }

  private static final PartyPrincipals PRINCIPALS = PartyPrincipals.instance();
}
