/*
 * Holds the result of matching a request to a resource template: the module, the template, the
 * requesting principal and an optional privilege identifier. The security config is fixed at
 * construction from the privilege id. Subclasses supply only the per-method handler lookup, and
 * handler(CharSequence) normalizes the method name before delegating to it.
 */
package oracle.dbtools.rt.resource.templates.jdbc;

import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.rt.authentication.SecurityConfig;
import oracle.dbtools.rt.authentication.SecurityConfigs;
import oracle.dbtools.rt.authorization.PrivilegeSecurityConfig;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;
import oracle.dbtools.rt.resource.templates.v2.ProtectedResourceTemplateMatch;
import oracle.dbtools.rt.resource.templates.v2.ResourceHandler;
import oracle.dbtools.rt.resource.templates.v2.ResourceModule;
import oracle.dbtools.rt.resource.templates.v2.ResourceTemplate;
import oracle.dbtools.rt.uri.URITemplate;
import oracle.dbtools.rt.web.HttpMethod;

public abstract class ResourceTemplateMatchBase
  implements ProtectedResourceTemplateMatch
{
  private final ResourceModule module;
  /**
   * Marked transient, so Java serialization leaves it out, as it does securityConfig.
   */
  private final transient CompoundPrincipal principal;
  private final TenantIdentifier privilegeId;
  private transient SecurityConfig securityConfig;
  private final ResourceTemplate template;

  protected ResourceTemplateMatchBase(CompoundPrincipal principal, ResourceModule module, TenantIdentifier privilegeId, ResourceTemplate template)
  {
    this.principal = principal;
    this.module = module;
    this.privilegeId = privilegeId;
    // A null privilege id means the match is unprotected and gets SecurityConfigs.NONE. Otherwise
    // a privilege-based config wraps the id.
    this.securityConfig = (privilegeId == null ? SecurityConfigs.NONE : new PrivilegeSecurityConfig(privilegeId));
    this.template = template;
  }

  public final boolean corsEnabled()
  {
    // Unprotected matches always report CORS as enabled. A protected one reports it only when its
    // module lists at least one allowed origin, so a protected module with an empty originsAllowed
    // gives false.
    return this.privilegeId == null ? true : !this.module.originsAllowed().isEmpty();
  }

  public final ResourceHandler handler(CharSequence mthd)
  {
    // A null method name defaults to GET, so the abstract lookup always receives a non-null
    // string.
    String method = HttpMethod.GET.method();

    if (mthd != null) {
      method = mthd.toString();
    }
    return handler(method);
  }

  /**
   * Resolves the handler for an already normalized, non-null method string.
   */
  protected abstract ResourceHandler handler(String method);

  public final ResourceModule module()
  {
    return this.module;
  }

  public final TenantIdentifier privilegeId()
  {
    return this.privilegeId;
  }

  protected final CompoundPrincipal principal()
  {
    return this.principal;
  }

  public final SecurityConfig securityConfig()
  {
    return this.securityConfig;
  }

  public final ResourceTemplate template()
  {
    return this.template;
  }

  public String toString()
  {
    return "ResourceTemplateMatch [module=" + this.module + ", privilegeId=" + this.privilegeId + ", template=" + this.template + "]";
  }

  public final URITemplate uriTemplate()
  {
    return this.template.uriTemplate();
  }
}
