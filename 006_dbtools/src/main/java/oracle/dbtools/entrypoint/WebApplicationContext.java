package oracle.dbtools.entrypoint;

import java.io.IOException;
import java.time.Clock;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;

import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.common.logging.LogPipe;
import oracle.dbtools.common.logging.LogSink;
import oracle.dbtools.common.timing.Clocks;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.version.Version;
import oracle.dbtools.ords.embed.WebEmbedContext;
import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.InstanceProvider;
import oracle.dbtools.plugin.api.di.Instances;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.types.TypeQualifier;
import oracle.dbtools.plugin.api.types.TypeReflections;

/**
 * The reusable context of a web application.
 *
 * <p>The context includes a collection of reusable dependency injected
 * objects useful for most situations.</p>
 *
 * <p>To construct a new context, use the following:</p>
 *
 * <pre>
 * final WebApplicationState webapp = WebApplicationState.using(context);
 * final WebApplicationContext ref =
 *   WebApplicationContext.using(webapp)
 *     .build();
 * </pre>
 *
 */
public class WebApplicationContext implements AutoCloseable
{

/**
 * Get the application context.
 *
 * @return the application context
 */
public ApplicationContext app()
{
  return app;
}

/**
 * Close and discard all application resources.
 */
@Override
public void close()
{
  // The application is looked up from the servlet attribute instead of the app field, so what is
  // closed is whatever is registered there now.
  final ServletContext ctx = webapp.servletContext();
  final Log log = log(ctx);
  try {
    final ApplicationContext app = (ApplicationContext) ctx.getAttribute(ApplicationContext.APPLICATION_CONTEXT);
    // Life-cycles are shut down before the application context is closed, so they can still use
    // injected services.
    final Iterable<WebApplicationLifeCycle> webAppLifeCycles =
        app.services().acquireAll(TypeQualifier.provides(WebApplicationLifeCycle.class), true);
    for (WebApplicationLifeCycle webAppLifeCycle : webAppLifeCycles) {
      webAppLifeCycle.shutdown(ctx);
    }
    Closeables.close(app);
  }
  catch (RuntimeException e) {
    // The error is logged and then thrown again. Any life-cycles after the failing one are not
    // shut down, and the app is not closed.
    log.warning(e);
    throw e;
  }
}

/**
 * Use the builder to construct a new web application context.
 *
 * @return the builder
 */
public static Builder using(WebApplicationState webapp)
{
  return new Builder(webapp);
}

// Create and start a new application using the specified context.
@SuppressWarnings({"boxing"})
private WebApplicationContext(WebApplicationState webapp, TypeReflections types, Iterable<DependencyInjectionModule> modules)
{
  this.webapp = webapp;

  final ServletContext ctx = webapp.servletContext();
  final Log log = log(ctx);
  try {
    // Create the application.

    final ApplicationContext app = ApplicationContext.using(webapp, types, modules);
    this.app = app;
    // The log is taken from the new app's services, not from the pre-startup log chosen for error
    // reporting.
    final Log appLog = app.services().acquire(Log.class);

    // Start the web application life-cycles.

    final Iterable<WebApplicationLifeCycle> webAppLifeCycles
      = app.services().acquireAll(TypeQualifier.provides(WebApplicationLifeCycle.class), true);
    // Life-cycles are started in the order the services return them. If one throws, construction
    // fails, and the ones already started are not shut down here.
    for (WebApplicationLifeCycle webAppLifeCycle : webAppLifeCycles) {
        webAppLifeCycle.startup(ctx);
    }

    final String serverInfo = ctx.getServerInfo();
    final StringBuilder msg = new StringBuilder();

    final String productName = Version.INSTANCE.getProductName();

    msg.append(productName).append(" initialized\n");
    msg.append(productName).append(" version : ").append(Version.INSTANCE.getVersion()).append("\n");
    msg.append(productName).append(" server info: ").append(serverInfo).append("\n");

    // The banner is only built into a string and logged when INFO is enabled for the application
    // log.
    if (appLog.isLoggable(Log.INFO)) {
      appLog.info(msg.toString());
    }
  }
  catch (RuntimeException e) {
    log.severe(e);
    throw e;
  }
  catch (IOException e) {
    log.severe(e);
    // A checked IOException from startup is wrapped as unchecked, so a servlet listener can throw
    // it.
    throw new IllegalStateException(e);
  }
}

// Get the logging for this application.
//
// The most reliable way to safely access logging is with the following
// order of precedence:
//
//   1.  The application service level;
//
//   2.  The "primary" instance of {link Log}.  This may not exist,
//       may not be in scope, or be specific to the application;
//
//   3.  The fallback log.
//
//   For (2), if a {link LogSink} is provided, then a temporary
//   logger is returned.
private Log log(ServletContext ctx)
{
  final ApplicationContext app = (ApplicationContext) ctx.getAttribute(ApplicationContext.APPLICATION_CONTEXT);
  // Before the application is registered in the servlet context, the log comes from explicitly
  // injected instances, or from the fallback log.
  if (app == null) {
    @SuppressWarnings("resource")
    final Instances explicitInstances = (Instances) ctx.getAttribute("application.context.injectable.instances");
    if (explicitInstances != null) {
      final InstanceProvider<Log> logProvider = explicitInstances.select(Log.class);
      if (logProvider.isAvailable()) {
        return logProvider.get();
      }
      else {
        final Clock clock = select(ctx, Clock.class, Clocks.defaultClock());
        final InstanceProvider<LogSink> sinkProvider = explicitInstances.select(LogSink.class);
        if (sinkProvider.isAvailable()) {
          final LogSink sink = sinkProvider.get();
          // If there is a sink but no log, a temporary logger writes to that sink with the
          // injected clock or the default clock.
          return new LogPipe(clock, sink);
        }
      }
    }
    return FallbackLog.log();
  }
  else {
    return app.services().acquire(Log.class);
  }
}

/**
 * Select the instance matching the specified type.
 *
 * @param <T> the instance type
 * @param ctx the servlet context
 * @param type the instance type
 * @param defaultValue the default value if none specified in the context
 *
 * @return the instance or {@code defaultValue} if not available in the context
 */
private <T> T select(ServletContext ctx, Class<T> type, T defaultValue)
{
  @SuppressWarnings("resource")
  final Instances explicitInstances = (Instances) ctx.getAttribute("application.context.injectable.instances");
  // The instances attribute must be present. The only caller checks this before calling.
  final InstanceProvider<T> provider = explicitInstances.select(type);
  return provider.isAvailable() ? provider.get() : defaultValue;
}

// The context.
private final ApplicationContext app;

// The servlet context.
private final WebEmbedContext webapp;

/**
 * Builds a web application context
 */
public static class Builder
{

/**
 * Add a module to the application.
 *
 * @param module the module
 *
 * @return {@code this}
 */
public Builder addModule(DependencyInjectionModule module)
{
  modules.add(module);
  return this;
}

/**
 * Append the iterable collection of modules to the application.
 *
 * @param modules the modules
 *
 * @return {@code this}
 */
public Builder addModules(Iterable<DependencyInjectionModule> modules)
{
  // Calls addModule for each module, so the modules keep their order after any added earlier.
  modules.forEach(this::addModule);
  return this;
}

/**
 * Append annotated types to the application.
 *
 * @param types the annotated types
 *
 * @return {@code this}
 */
public Builder addTypes(Class<?>... types)
{
  this.types.add(types);
  return this;
}

/**
 * Append an annotated type provider to the application.
 *
 * @param types the annotated type provider
 *
 * @return {@code this}
 */
public Builder addTypes(TypeReflections types)
{
  this.types.add(types);
  return this;
}

/**
 * Build the web application instance with the specified modules and
 * service types.
 *
 * @return the instance
 */
public WebApplicationContext build()
{
  return new WebApplicationContext(webapp, types.build(), modules);
}

// Create a new builder
public Builder(WebApplicationState webapp)
{
  this.webapp = webapp;
  modules = new ArrayList<>();
  types = TypeReflections.builder();
}

private final List<DependencyInjectionModule> modules;

private final TypeReflections.Builder types;

private final WebApplicationState webapp;
}
}
