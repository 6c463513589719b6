/*
 * Shared SecurityConfig constants: no constraint, secure only, and secure plus authenticated in
 * the resource-templates realm. None of the three has a logon realm.
 */
package oracle.dbtools.rt.authentication;

import oracle.dbtools.rt.web.SecurityConstraint;

public interface SecurityConfigs {

  public static final SecurityConfig NONE = new SecurityConfig(SecurityConstraint.NONE, AuthenticationRealm.NONE,
      LogonRealm.NONE);
  public static final SecurityConfig SECURE = new SecurityConfig(SecurityConstraint.SECURE, AuthenticationRealm.NONE,
      LogonRealm.NONE);
  public static final SecurityConfig SECURE_REST_SERVICE = new SecurityConfig(
      SecurityConstraint.SECURE_AND_AUTHENTICATED, AuthenticationRealm.RESOURCE_TEMPLATES, LogonRealm.NONE);

}
