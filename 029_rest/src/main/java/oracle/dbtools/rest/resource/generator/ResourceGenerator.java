package oracle.dbtools.rest.resource.generator;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Produces the HTTP response for one resource definition.
 */
public interface ResourceGenerator
{
  /**
   * Services an HTTP request for the resource defined by {@link ResourceGeneratorMetadata resource}.
   *
   * @param resource The resource to be serviced.
   * @param request  The {@code HttpServletRequest} object that contains the request the client has
   *                 made of the servlet.
   * @param response The {@code HttpServletResponse} object that contains the response the servlet
   *                 sends to the client.
   *
   * @throws IOException      if an input or output error is detected when the servlet handles
   *                          the request.
   * @throws ServletException if the request could not be handled.
   */
  void service(
    final ResourceGeneratorMetadata resource,
    final HttpServletRequest request,
    final HttpServletResponse response)
    throws ServletException, IOException;
}
