package oracle.dbtools.rt.oauth.role;

import oracle.dbtools.rt.home.tenants.TenantEntityBase;

/**
 * A role (a user group of the tenant) that OAuth scopes can require. The field name is filled
 * from the roles query by name.
 */
public class Role extends TenantEntityBase {

  public Role() {
    super();
  }

  public String name() {
    return name;
  }

  public Role name(String name) {
    this.name = name;
    return this;
  }

  @Override
  public String toString() {
    // Prints as the id and the name, e.g. "7:admin"; a role that has no name yet prints "7:null".
    return id() + ":" + name;
  }

  private String name;
}
