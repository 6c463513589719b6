package oracle.dbtools.entrypoint;

import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * The entry point of an web application.
 *
 * <p>The entry point manages startup and shutdown of the web application
 * context.</p>
 *
 */
public class WebApplicationEntryPoint implements ServletContextListener
{

/**
 * Destroy all application root components.
 *
 * @param sce the servlet context event
 */
@Override
public void contextDestroyed(ServletContextEvent sce)
{
  // If initialisation failed or never ran, nothing is closed.
  final WebApplicationContext webapp = this.webapp.get();
  if (webapp != null) {
    webapp.close();
  }
}

/**
 * Use the specified servlet context to create and start the components of
 * the web application.
 *
 * @param sce the servlet context event
 *
 * @throws RuntimeException if initialization could not be completed
 */
@Override
public void contextInitialized(ServletContextEvent sce)
{
  final ServletContext ctx = sce.getServletContext();
  final WebApplicationState webapp = WebApplicationState.using(ctx);
  // Only the first context is kept. If this is called again, the new context is still built and
  // started but is never closed.
  this.webapp.compareAndSet(null, WebApplicationContext.using(webapp).build());
}

// The web application.
private final AtomicReference<WebApplicationContext> webapp = new AtomicReference<>(null);
}
