/*
 * Servlet that answers every request, whatever its HTTP method, with a 403 Forbidden error and
 * does nothing else.
 */
package oracle.dbtools.entrypoint;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Dummy servlet returning a forbidden error.
 *
 */
public class Forbidden extends HttpServlet
{
private static final long serialVersionUID = 1L;

@Override
protected void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
{
  // sendError commits the response, so nothing can be written to it afterwards.
  res.sendError(HttpServletResponse.SC_FORBIDDEN);
}

}
