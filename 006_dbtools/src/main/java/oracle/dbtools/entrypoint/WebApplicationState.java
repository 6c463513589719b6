package oracle.dbtools.entrypoint;

import java.nio.file.FileSystem;
import java.time.Clock;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContext;

import oracle.dbtools.ords.embed.WebEmbedContext;

/**
 * Defines the system state for a servlet framework initialized context.
 *
 */
public class WebApplicationState implements WebEmbedContext
{

@Override
public Clock clock()
{
  return system.clock();
}

@Override
public FileSystem fileSystem()
{
  return system.fileSystem();
}

@Override
public Map<String, String> getenv()
{
  return system.getenv();
}

@Override
public Properties getProperties()
{
  return system.getProperties();
}

/**
 * Create a modifiable copy of the state.
 *
 * @return the builder
 */
public Builder modify()
{
  // The builder starts from the same system and servlet context objects; they are not copied.
  return new Builder(system, servletContext);
}

/**
 * Get the servlet context.
 *
 * @return the context
 */
@Override
public ServletContext servletContext()
{
  return servletContext;
}

/**
 * Get the system state at initialization.
 *
 * @return the system state
 */
public SystemState system()
{
  return system;
}

/**
 * Create a builder for building the web application state.
 *
 * @param system the system state
 * @param servletContext the servlet context
 *
 * @return the builder
 */
public static Builder builder(SystemState system, ServletContext servletContext)
{
  return new Builder(system, servletContext);
}

/**
 * Create a web application state from the specified embedding context.
 *
 * @param embed the embedding context
 *
 * @return the state
 */
public static WebApplicationState using(WebEmbedContext embed)
{
  // An existing state is returned as it is, so its system state is not rebuilt.
  if (embed instanceof WebApplicationState)
    return (WebApplicationState) embed;
  // For other embed contexts, only the clock, file system, environment and properties are taken
  // from the embed context. The rest comes from the JVM snapshot.
  final SystemState system = SystemState.using(embed);
  final ServletContext servletContext = embed.servletContext();
  return WebApplicationState.builder(system, servletContext).build();
}

/**
 * Create a web application state from a currently running servlet context.
 *
 * @param ctx the servlet context
 *
 * @return the state
 */
public static WebApplicationState using(ServletContext ctx)
{
  // The JVM snapshot is used, so streams and arguments are the defaults of that snapshot.
  final SystemState system = SystemState.getInstance();
  return builder(system, ctx).build();
}

// Create a web application state.
private WebApplicationState(SystemState system, ServletContext servletContext)
{
  this.system = system;
  this.servletContext = servletContext;
}

private final ServletContext servletContext;

private final SystemState system;

public static class Builder
{
/**
 * Build the data instance.
 *
 * @return the instance
 */
public WebApplicationState build()
{
  return new WebApplicationState(system, servletContext);
}

private Builder(SystemState system, ServletContext servletContext)
{
  this.system = system;
  this.servletContext = servletContext;
}

/**
 * Set the servlet context.
 *
 * @param servletContext the servlet context
 *
 * @return {@code this}
 */
public Builder servletContext(ServletContext servletContext)
{
  this.servletContext = servletContext;
  return this;
}

/**
 * Set the system state.
 *
 * @param system the system state
 *
 * @return {@code this}
 */
public Builder system(SystemState system)
{
  this.system = system;
  return this;
}

private ServletContext servletContext;

private SystemState system;
}
}
