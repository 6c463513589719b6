/*
 * Servlet that hands every HTTP request to a WebApplicationRequestDispatcher taken from the
 * application context stored in the servlet context. init reads that context once, so it must run
 * before service; the dispatcher is looked up again on each request.
 */
package oracle.dbtools.entrypoint;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.app.ApplicationContext;

/**
 * Handle web application requests by looking up the
 * {@link WebApplicationRequestDispatcher} and delegating work to it.
 *
 */
public class WebApplicationRequestEntryPoint extends HttpServlet
{

@Override
public void init() throws ServletException
{
  // The attribute is read only here, so a context stored after init is not seen by this servlet.
  this.app = (ApplicationContext) getServletContext().getAttribute(ApplicationContext.APPLICATION_CONTEXT);
}

@Override
protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
{
  final ServletConfig servletConfig = getServletConfig();
  final WebApplicationRequestDispatcher dispatcher = app.services().acquire(WebApplicationRequestDispatcher.class);
  dispatcher.service(servletConfig, request, response);
}

/**
 * volatile so that request threads see the reference set in init.
 */
private volatile ApplicationContext app;

/**
 * The serial version identifier.
 */
private static final long serialVersionUID = -5708203641623469230L;

}
