package oracle.dbtools.http.resources;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.plugin.api.servlet.HasDynamicAuthorization;

/**
 * An HTTP resource handler hosted by the RESTful data services server.
 *
 * Note: This interface assumes a servlet-capability for its implementation.
 */
public interface HttpResourceHandler extends HasDynamicAuthorization {

  /**
   * The key is the interface's qualified name plus a suffix, which keeps it distinct from keys in
   * other namespaces.
   */
  public static final String TEMPLATE_PARAMETERS = "oracle.dbtools.http.resources.HttpResourceHandler.TEMPLATE_PARAMETERS";

  /**
   * Service an HTTP resource handler request.
   * @param request the request to service
   * @param response the response to update to service the request
   * @throws ServletException
   * @throws IOException
   */
  public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException;
}
