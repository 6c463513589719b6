/*
 * Holds the origin rules shared by the dispatch hook and both filters. A request is cross-origin
 * when its Origin header differs from the server's own origin. It is a preflight when it is also
 * an OPTIONS request carrying Access-Control-Request-Method. validateRequest combines these tests
 * with a route's constraints and throws for refused origins.
 */
package oracle.dbtools.http.cors;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.http.HttpMethod;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.CrossOriginSharingPolicy;

@Provides
public class CrossOriginRequests {
  
  @Inject
  CrossOriginRequests() { 
  }

  public void validateRequest(
      final CrossOriginSharingConstraints constraints,
      final HttpServletRequest request) throws CORSAccessForbiddenException {
    final boolean isCrossOriginRequest = isCrossOriginRequest(request);
    final String origin = request.getHeader("Origin");
    // The || short-circuits, so isAllowedOrigin runs only for cross-origin requests, where Origin
    // is non-null; a DENY policy refuses any cross-origin origin.
    final boolean denyOrigin = (isCrossOriginRequest && 
        (CrossOriginSharingPolicy.DENY == constraints.policy() ||
        !isAllowedOrigin(origin, constraints.allowedOrigins())));
    if(denyOrigin) { // Invalid CORS requests receive a 403
      throw new CORSAccessForbiddenException();
    }
  }
  
  /**
   * The origin must be non-null, because it is trimmed and lower-cased without a null check.
   * Allowed entries are normalized the same way, so an allowed " ABC " matches an origin "abc ".
   * An empty allowed list accepts anything except the literal "null" origin, compared
   * case-insensitively.
   */
  boolean isAllowedOrigin(final String origin, final Iterable<String> allowedOrigins) {
    final String normalized = origin.toLowerCase().trim();
    final Set<String> origins = new LinkedHashSet<>();
    for(final String allowed : allowedOrigins) {
      final String allowedNormalized = allowed.toLowerCase().trim();
      origins.add(allowedNormalized);
    }
    if(origins.isEmpty()) {
      return !"null".equalsIgnoreCase(normalized);
    } else {
      return origins.contains(normalized);
    }
  }
  

  
  
  /**
   * A request 
   * where the Origin header value is different than the current request origin
   * is considered to be a cross-origin request.
   * @param request the request
   * @return true if the request represents a cross-origin request
   */
  boolean isCrossOriginRequest(final HttpServletRequest request) {
    final String origin = request.getHeader("Origin");
    boolean isCrossOriginRequest = false;
    // Without an Origin header the request is never cross-origin. With one, the comparison is an
    // exact, case-sensitive string match against the server's own origin.
    if(origin != null) {
      final boolean sameOrigin = 
          requestOrigin(request).equals(origin);
      isCrossOriginRequest = !sameOrigin;
    }
    return isCrossOriginRequest;
  }

  /**
   * A preflight request is a cross-origin OPTIONS request that carries an
   * Access-Control-Request-Method header.
   */
  boolean isPreflightRequest(final HttpServletRequest request)  {
      final boolean isCorsRequest = isCrossOriginRequest(request);
      final boolean isOptions = HttpMethod.OPTIONS.equals(request.getMethod());
      final boolean hasRequestMethod = null != request.getHeader("Access-Control-Request-Method");
      return isCorsRequest && isOptions && hasRequestMethod;
  }

  /**
   * The server's own origin comes from UriRequest.getOrigin for the incoming request.
   */
  static String requestOrigin(final HttpServletRequest request) {
    final UriRequest uriRequest = UriRequest.uriRequest(request);
    final String requestOrigin = uriRequest.getOrigin();
    return requestOrigin;
  }

  private static final String NULL_ORIGIN = "null";
}
