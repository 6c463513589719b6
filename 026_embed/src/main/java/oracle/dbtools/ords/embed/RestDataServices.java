package oracle.dbtools.ords.embed;

import oracle.dbtools.ords.embed.http.RestDataServicesRequests;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Generic wrapper over REST Data Services implementation which uses Java
 * service providers.
 */
public class RestDataServices {

    /**
     * API provider over important REST Data Services operations.
     */
    private final RestDataServicesProvider provider;

    /**
     * Create a new REST Data Services instance using the current thread's context
     * class loader.
     */
    public RestDataServices() {
        // The context class loader may be null; ServiceLoader then falls back to the system class
        // loader.
        this(Thread.currentThread().getContextClassLoader());
    }

    /**
     * Create a new REST Data Services instance using the given class loader.
     * 
     * @param loader to locate a runtime implementation
     * @see RestDataServicesProvider#provider(ClassLoader)
     */
    public RestDataServices(ClassLoader loader) {
        // Fails with NoSuchElementException when the loader finds no provider.
        this(RestDataServicesProvider.provider(loader));
    }

    /**
     * Create a new REST Data Services instance using the given provider.
     * 
     * @param provider of important REST Data Services operations
     */
    public RestDataServices(RestDataServicesProvider provider) {
        // Not null-checked; every operation delegates to it, so a null provider fails on first
        // use.
        this.provider = provider;
    }

    /**
     * Return a new builder for a {@link RestDataServicesApplication}.
     * 
     * @see RestDataServicesProvider#applicationBuilder()
     * @return application builder
     */
    public RestDataServicesApplication.Builder applicationBuilder() {
        return provider.applicationBuilder();
    }

    /**
     * Return the logging facility for REST Data Services ecosystem.
     * 
     * @return log
     */
    public Log log() {
        return provider.log();
    }

    /**
     * Utilities for building HTTP requests.
     * 
     * @return HTTP requests utilities
     */
    public RestDataServicesRequests requests() {
        return provider.requests();
    }
}
