/*
 * Builds, once per application, a privilege set for the built-in privileges and the OAuth client
 * privilege, with the roles allowed to hold each, and answers lookups by name from that set.
 */
package oracle.dbtools.auth.privileges.builtin;

import javax.inject.Inject;

import oracle.dbtools.oauth.OAuthRoles;
import oracle.dbtools.oauth.OAuthTokenEndpoint;

import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.security.HasPrivileges;
import oracle.dbtools.plugin.api.security.PrivilegeSet;
import oracle.dbtools.plugin.api.security.PrivilegeSets;
import oracle.dbtools.plugin.api.security.annotations.Privilege;

@Provides
@ApplicationScoped
public class BuiltInPrivilegesProvider implements HasPrivileges {

  @Inject
  BuiltInPrivilegesProvider(PrivilegeSets privilegeSets) {
    privilegeSet = privilegeSets
      .builder()
      .add(BuiltInPrivileges.AUTHENTICATED)
      .add(BuiltInPrivileges.CONFIGURATIONS, BuiltInRoles.ADMINISTRATOR, BuiltInRoles.LEGACY_ADMINISTRATOR)
      .add(BuiltInPrivileges.RESOURCE_MODULES, BuiltInRoles.DEVELOPER)
      .add(OAuthTokenEndpoint.CLIENT_APP_PRIVILEGE, OAuthRoles.CLIENT_ROLE)
      .build();
  }
  
  private final PrivilegeSet privilegeSet;

  /**
   * The lookup is delegated to the set built in the constructor.
   */
  @Override
  public Privilege privilege(String _name) {
    return privilegeSet.privilege(_name);
  }
}
