package oracle.dbtools.geansai.bridge;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * Factory to provide ORDS Configuration (from JAX-RS context) to Geanie JAX-RS framework.
 */
public class ConfigurationFactory extends InstanceLocatorBridgeFactory<Configuration> {

    /**
     * Created per Jersey application by the binder, which scopes the Configuration it provides to
     * the request.
     */
    @Inject
    public ConfigurationFactory(Provider<HttpServletRequest> request) {
        // Looks up Configuration with no qualifiers in the request's instance locator.
        super(request, Configuration.class);
    }
}
