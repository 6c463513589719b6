package oracle.dbtools.geansai.bridge;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.plugin.api.logging.Log;

/**
 * Factory to provide ORDS Log (from JAX-RS context) to Geanie JAX-RS framework.
 */
public class LogFactory extends InstanceLocatorBridgeFactory<Log> {

    /**
     * Bound per application alongside the Connection and Configuration factories.
     */
    @Inject
    public LogFactory(Provider<HttpServletRequest> request) {
        // Resolves the request's Log from the locator without qualifiers.
        super(request, Log.class);
    }
}
