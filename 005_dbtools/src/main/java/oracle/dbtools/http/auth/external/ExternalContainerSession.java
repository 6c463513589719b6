package oracle.dbtools.http.auth.external;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;

/**
 * A source of principals held by the servlet container for the request.
 */
public interface ExternalContainerSession {
    /**
     * Retrieve the principals stored in the current container security context.
     * 
     * @param request the incoming request
     * @return the current set of principals or null
     */
    Iterable<Principal> containerPrincipal(HttpServletRequest request);
}
