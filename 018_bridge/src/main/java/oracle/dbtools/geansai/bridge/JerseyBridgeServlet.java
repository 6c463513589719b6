package oracle.dbtools.geansai.bridge;

import java.io.IOException;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;

import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.http.servlet.DispatchableServlet;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Servlet to handle all Geanie JAX-RS requests.
 * It passes request processing to the bridge which in turn determine if it should
 * dispatch to an appropriate servlet.
 */
@Provides // one servlet handles the instantiation and configuration of all applications
public class JerseyBridgeServlet extends HttpServlet implements DispatchableServlet {

    private final JerseyBridgeContainer jerseyBridgeContainer;

    @Inject
    JerseyBridgeServlet(JerseyBridgeContainer jerseyBridgeContainer) {
        this.jerseyBridgeContainer = jerseyBridgeContainer;
    }

    @Override
    public DispatchScore canDispatch(ServletRequest request) {
        // Scores only requests whose first segment names a registered application; others are left
        // to other servlets.
        return jerseyBridgeContainer.canDispatch(request);
    }

    /**
     * Delegates directly; a request for an unregistered path writes no response here.
     */
    public void service(DispatchScore score, ServletRequest request, ServletResponse response) throws ServletException, IOException {
        jerseyBridgeContainer.service(score, request, response);
    }
}
