package oracle.dbtools.http.auth.external;

import java.io.IOException;
import java.util.logging.Level;

import javax.inject.Inject;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.http.filters.HttpFilter;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 *
 * This filter checks for externally configured sessions and augments the request
 * information accordingly.
 *
 */

@Provides
@Priority(ring=0, value=2147483641)
public class ExternalSessionFilter extends HttpFilter implements Filter {

  /**
   * Verifiers are asked in iteration order, and every one of them is asked.
   */
  private final Iterable<ExternalSessionVerifier> externalSessions;

  private final Log log;
  
  private final HttpRequests requests;
  
  @Inject
  public ExternalSessionFilter(Log log, HttpRequests requests, Iterable<ExternalSessionVerifier> externalSessions) {
    this.log = log;
    this.requests = requests;
    this.externalSessions = externalSessions;
  }
  
  /**
   * Called by the servlet container to indicate to a filter that a request is being 
   * handled.
   * <p>
   * Asks each external session verifier for an authenticated principal and, if one is
   * found, attaches it to the request passed on to further filters.
   * 
   * @param request the request object.
   * @param response the response object.
   * @param chain allows the filter to pass on the request and response to further
   * filters.
   * @throws IOException
   * @throws ServletException
   */
  @Override
  protected void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
    HttpServletRequest req = request;
    
    // When several verifiers return a principal, the last one wins, because each match rebuilds
    // the request from the original.
    for (ExternalSessionVerifier externalSession : externalSessions) {
      RoleBasedPrincipal externalPrincipal = externalSession.externalPrincipal(request);
      if (externalPrincipal == null) {
        continue;
      }
      if (log.isLoggable(Level.FINE)) {
        log.fine("Authenticated external principal: " + externalPrincipal);
      }
      // Built from the original request each time, not from req, so earlier principals are
      // replaced rather than layered.
      req = requests.modify(request).principal(externalPrincipal).build();
    }
    
    // Continues with the original request when no verifier found a principal.
    chain.doFilter(req, response);
  }

}
