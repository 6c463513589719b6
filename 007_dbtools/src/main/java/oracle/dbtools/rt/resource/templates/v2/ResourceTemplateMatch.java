package oracle.dbtools.rt.resource.templates.v2;

import oracle.dbtools.rt.authentication.SecurityConfig;
import oracle.dbtools.rt.uri.HasURITemplate;

/**
 * The result of matching a resource template with a {@linkplain RequestEntity}.
 * <p>
 * This provides access to the resource template, URI template and
 * a method to get the resource handler bound to a specified HTTP request method.
 * </p>
 */
public interface ResourceTemplateMatch
extends
  HasURITemplate
{

  /**
   * Reports whether cross-origin requests are enabled for the matched template. The other members
   * supply the handler, module and security config that apply to the request.
   */
  boolean corsEnabled();

  /**
   * Return a resource handler implementing the specified HTTP request {@code method}.
   *
   * @param method
   *          The HTTP request method.
   * @return The resource handler.
   */
  ResourceHandler handler( final CharSequence method );

  /**
   * Returns the module to which this resource template belongs.
   *
   * @return The module to which this resource template belongs.
   */
  ResourceModule module();

  /**
   * Returns the security config which applies to the HTTP request.
   *
   * @return The security config which applies to the HTTP request.
   */
  SecurityConfig securityConfig();

  /**
   * Return the resource template matching the request.
   *
   * @return The resource template matching the request.
   */
  ResourceTemplate template();

}
