/*
 * A template match that loads the handler for an HTTP method on each call to handler(). It passes
 * the template's id and the match's principal to a JDBCResourceHandlerLoader created for this
 * match.
 */
package oracle.dbtools.rt.resource.templates.jdbc;

import oracle.dbtools.common.jdbc.JDBCCallProvider;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;
import oracle.dbtools.rt.resource.templates.v2.ResourceHandler;
import oracle.dbtools.rt.resource.templates.v2.ResourceModule;
import oracle.dbtools.rt.resource.templates.v2.ResourceTemplate;
import oracle.dbtools.rt.resource.templates.v2.ResourceTemplateMatch;

@SuppressWarnings("deprecation")
class JDBCResourceTemplateMatch extends ResourceTemplateMatchBase implements ResourceTemplateMatch 
{  
  private final JDBCResourceHandlerLoader loader;

  public JDBCResourceTemplateMatch(final JDBCCallProvider jdbc, final CompoundPrincipal principal, final ResourceModule module, final TenantIdentifier privilegeId, final ResourceTemplate template)
  {
    super(principal, module, privilegeId, template);
    this.loader = new JDBCResourceHandlerLoader(jdbc);
  }
  
  /**
   * Nothing is kept between calls; each call asks the loader again.
   */
  @Override public ResourceHandler handler(final String method)
  {
    final TenantIdentifier templateId = template().id();
    return loader.load(super.principal(), templateId, method);
  }
}
