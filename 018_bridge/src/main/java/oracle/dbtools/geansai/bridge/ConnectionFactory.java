package oracle.dbtools.geansai.bridge;

import java.sql.Connection;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.servlet.http.HttpServletRequest;

/**
 * Factory to provide DB Connection (from JAX-RS context) to Geanie JAX-RS framework.
 */
public class ConnectionFactory extends InstanceLocatorBridgeFactory<Connection> {

    /**
     * Bound per application, so each request resolves its own Connection from the locator.
     */
    @Inject
    public ConnectionFactory(Provider<HttpServletRequest> request) {
        // An unsatisfied Connection lookup throws, which the container turns into a not-found
        // response.
        super(request, Connection.class);
    }
}
