package oracle.dbtools.entrypoint;

import javax.servlet.ServletContext;

/**
 * Defines life-cycle management of a web application.
 *
 * <p>A web application life-cycle role is used to initialize and 
 * teardown resources that are isolated from the dependency injection
 * context.</p>
 * 
 *
 */
public interface WebApplicationLifeCycle
{

/**
 * Called when the application is being initialized.
 * 
 * <p>Any dependency injected objects may be used.</p>
 */
default void startup(ServletContext servletContext)
{
}

/**
 * Called when the application is being torn down, before the application
 * context is closed.
 */
default void shutdown(ServletContext servletContext)
{
}

}
