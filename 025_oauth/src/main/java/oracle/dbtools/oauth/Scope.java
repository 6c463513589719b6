package oracle.dbtools.oauth;

import java.math.BigDecimal;
import java.util.List;

import oracle.dbtools.auth.RoleBasedPrincipal;

/**
 * A privilege of a client seen as an OAuth scope: a principal is authorized for it when it holds
 * one of the privilege's roles, or always when the privilege names no role. Scopes are equal when
 * their names are.
 */
public class Scope {
  private final BigDecimal id;
  private final String name;
  private final List<String> roles;
  private final String label;
  private final String description;

  Scope(BigDecimal id, String name, List<String> roles, String label, String description) {
    this.id = id;
    this.name = name;
    // Must not be null, since authorized calls isEmpty; an empty list means no role is needed.
    this.roles = roles;
    this.label = label;
    this.description = description;
  }

  public BigDecimal id() {
    return id;
  }

  public String name() {
    return name;
  }

  public String label() {
    return label;
  }

  public String description() {
    return description;
  }

  public boolean authorized(RoleBasedPrincipal principal) {
    // A privilege with no roles authorizes every principal.
    if (roles.isEmpty()) {
      return true;
    }
    for (String role : roles) {
      if (principal.isUserInRole(role)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean equals(Object obj) {
    // Only the name counts: two scopes with one name and different roles are equal, so a Set holds
    // just the first one added.
    return obj instanceof Scope && name.equals(((Scope) obj).name);
  }

  @Override
  public int hashCode() {
    return name.hashCode();
  }

  @Override
  public String toString() {
    // The name followed by the role list, for example "orders[admin, clerk]".
    return name + roles;
  }
}
