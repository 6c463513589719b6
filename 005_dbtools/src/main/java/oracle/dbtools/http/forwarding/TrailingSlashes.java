package oracle.dbtools.http.forwarding;

import javax.inject.Inject;
import javax.servlet.FilterChain;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.http.HttpMethod;
import oracle.dbtools.http.errors.DisabledException;
import oracle.dbtools.http.errors.MovedPermanentlyException;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.http.servlet.HttpResponses;
import oracle.dbtools.http.servlet.SyntheticHttpResponse;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Decides whether a URI missing its trailing slash should be redirected to the slashed form.
 */
@Provides
public class TrailingSlashes {

  private final Log log;
  private final HttpRequests requests;
  private final HttpResponses responses;

  @Inject
  TrailingSlashes(Log log, HttpRequests requests, HttpResponses responses) {
    this.log = log;
    this.requests = requests;
    this.responses = responses;
  }

  /**
   * Check if the request is a candidate to redirect
   *
   * Any read request that generates a 404 and does not end in a forward slash is a candidate for redirection.
   *
   * The check for a HttpServletResponse::SC_NOT_FOUND is to avoid unnecessary re-dispatch.
   *
   * @param request the original request
   * @param chain the filter chain
   * @param status the status of processing the request
   * @return the location to redirect to, or null if the request should not be redirected
   */
  public String checkForMissingTrailingSlash(HttpServletRequest request, FilterChain chain, int status) {
    final String method = request.getMethod();
    final String requestUri = request.getRequestURI();

    // Only read methods are re-dispatched, because this runs the request through the chain a
    // second time. Without a chain nothing can be tried, so there is no redirect.
    if (HttpServletResponse.SC_NOT_FOUND == status && HttpMethod.isRead(method) && !requestUri.endsWith("/")
      && (chain != null)) {
      HttpServletRequest modified = requests.addTrailingSlash(request);
      // The trial dispatch writes to a synthetic response, not the client's real response. Only
      // its status is inspected.
      SyntheticHttpResponse response = responses.response(modified);
      try {
        chain.doFilter(modified, response);
        int modifiedStatus = response.getStatus();
        // The slashed URI is also unknown, so redirecting would only trade one 404 for another.
        if (HttpServletResponse.SC_NOT_FOUND == modifiedStatus) {
          log.finest("re-dispatching request with trailing slash produces not found status");
          return null; // not modified, so don't redirect
        } else {
          log.fine("resource addressed without trailing slash, redirecting to correct location");

          // this call allows the request to be redirected to the correct location
          UriRequest uri = UriRequest.uriRequest(modified);
          return uri.getAbsoluteLocation();
        }
      } catch (DisabledException dex) {
        log.fine(
          "resource addressed without trailing slash, redirecting to correct location even though that is a disabled service");

        // this call allows the request to be redirected to the correct location
        UriRequest uri = UriRequest.uriRequest(modified);
        return uri.getAbsoluteLocation();
      } catch (Throwable t) {
        log.finest(t);
        return null; // not modified, so don't redirect;
      }
    }

    return null; // not modified, don't redirect
  }

  /**
   * Redirect a request addressed to the bare context path (other than "/") to the context path
   * with a trailing slash.
   *
   * @param request the request
   * @exception MovedPermanentlyException code is 301
   */
  public void checkTrailingSlashOnContextPath(HttpServletRequest request) throws MovedPermanentlyException {
    String absolutePath = request.getRequestURI();
    String contextPath = request.getContextPath();
    // Context path "/" is excluded. For example, context "/ords" with URI "/ords" gets a 301 to
    // "/ords/".
    if (contextPath.equals(absolutePath) && !"/".equals(contextPath)) {
      throw new MovedPermanentlyException(absolutePath+"/");  //this will let trailing slash to added
    }
  }
}
