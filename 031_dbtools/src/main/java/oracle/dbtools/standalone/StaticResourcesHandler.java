package oracle.dbtools.standalone;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.handler.ResourceHandler;

class StaticResourcesHandler extends ResourceHandler {
    private static final String X_CONTENT_TYPE_OPTIONS_HEADER_NAME = "X-Content-Type-Options";
    private static final String X_CONTENT_TYPE_OPTIONS_HEADER_VALUE= "nosniff";
    
    StaticResourcesHandler(String resourceBase) {
        // Directory requests get no listing. A directory request serves apex_version.txt if it is
        // present.
        setDirectoriesListed(false);
        setWelcomeFiles(new String[] { "apex_version.txt" });
        setResourceBase(resourceBase);
        setMimeTypes(MimeTypes.jettyMimeTypes());
        setEtags(true);
    }
    
    /**
     * Serves the static resource with a nosniff header. If the resource handler
     * left the request unhandled but changed the response status to something
     * other than 404, the request is marked as handled so that no later handler
     * serves it.
     */
    @Override
    public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        Response resp = baseRequest.getResponse();
        int beforeStatus = resp.getStatus();
        
        // Added before delegating, so the header is present whatever status the resource handler
        // sets.
        response.addHeader(X_CONTENT_TYPE_OPTIONS_HEADER_NAME, X_CONTENT_TYPE_OPTIONS_HEADER_VALUE);
        super.handle(target, baseRequest, request, response);
        int afterStatus = resp.getStatus();
        // An unchanged or 404 status leaves the request for later handlers to try.
        if (!baseRequest.isHandled() && afterStatus != beforeStatus && HttpServletResponse.SC_NOT_FOUND != afterStatus) baseRequest.setHandled(true);
    }

}
