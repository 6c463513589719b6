/*
 * A resource template match that also exposes the identifier of the privilege guarding it.
 */
package oracle.dbtools.rt.resource.templates.v2;

import oracle.dbtools.rt.home.tenants.TenantIdentifier;

public abstract interface ProtectedResourceTemplateMatch
  extends ResourceTemplateMatch
{
  public abstract TenantIdentifier privilegeId();
}
