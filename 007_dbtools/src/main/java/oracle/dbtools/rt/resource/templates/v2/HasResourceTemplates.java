/*
 * Contract for finding the resource template match that a principal's request path resolves to.
 */
package oracle.dbtools.rt.resource.templates.v2;

import oracle.dbtools.common.util.CompoundPrincipal;

public abstract interface HasResourceTemplates
{
  public abstract ResourceTemplateMatch resourceTemplate(CompoundPrincipal principal, String path);
}
