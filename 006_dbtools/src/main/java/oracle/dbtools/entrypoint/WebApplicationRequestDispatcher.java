package oracle.dbtools.entrypoint;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Define a method to dispatch HTTP requests to a corresponding handler
 * based on the request parameters.
 *
 * @see WebApplicationRequestEntryPoint#service
 *
 */
public interface WebApplicationRequestDispatcher
{

/**
 * Respond to a client request.
 *
 * <p>Called by {@link WebApplicationRequestEntryPoint} for each request.</p>
 *
 * @param config the servlet configuration
 * @param request the HTTP request
 * @param response the HTTP response
 *
 * @throws ServletException the servlet is unable to process the request
 * @throws IOException error processing the request
 */
public void service(ServletConfig config, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException;

}
