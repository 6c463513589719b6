package oracle.dbtools.ords.embed;

import java.util.ServiceLoader;

import oracle.dbtools.ords.embed.http.RestDataServicesRequests;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Implementation over important REST Data Services operations.
 * 
 * @see #provider(ClassLoader)
 */
public interface RestDataServicesProvider {

    /**
     * Locate a provider using the given class loader.
     * 
     * @param loader to locate a runtime implementation
     * @return provider
     */
    static RestDataServicesProvider provider(ClassLoader loader) {
        // Takes the first provider the loader finds. With none, next() throws
        // NoSuchElementException, and a malformed provider entry raises ServiceConfigurationError.
        RestDataServicesProvider instance =
            ServiceLoader.load(RestDataServicesProvider.class, loader)
                .iterator()
                .next();
        return instance;
    }

    /**
     * Return a new builder for a {@link RestDataServicesApplication}.
     * 
     * @see RestDataServicesApplication
     * @return application builder
     */
    public RestDataServicesApplication.Builder applicationBuilder();

    public RestDataServicesRequests requests();

    public Log log();
}
