/*
 * Extends an authorization constraint with a translatable label and description.
 */
package oracle.dbtools.plugin.api.security;

import oracle.dbtools.plugin.api.i18n.Translatable;

public interface EndUserAuthorizationConstraint extends AuthorizationConstraint
{
  public abstract Translatable label();
  
  public abstract Translatable description();
}
