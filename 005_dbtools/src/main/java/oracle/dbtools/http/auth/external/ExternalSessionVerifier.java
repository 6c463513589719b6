package oracle.dbtools.http.auth.external;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.RoleBasedPrincipal;

/**
 * Implementations return null when they cannot authenticate the request, and the filter then skips
 * them.
 */
public interface ExternalSessionVerifier {
    /**
     * Retrieve an external principal for the current request. If the request is authenticated
     * then it may be granted access to restricted resources.
     * 
     * @param request the incoming request
     * @return the currently authenticated principal or null
     */
    RoleBasedPrincipal externalPrincipal(HttpServletRequest request);
}
