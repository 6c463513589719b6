/*
 * Answers CORS preflight requests in this filter, without passing them on to the rest of the
 * chain. Non-preflight requests go down the chain untouched. For a preflight, a copy of the
 * request is given the method named in Access-Control-Request-Method. The dispatcher then chooses
 * the resource that would serve the real request, and that resource's constraints decide which
 * allow headers are written.
 */
package oracle.dbtools.http.cors;

import java.io.IOException;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.dispatch.ChosenDispatcher;
import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.http.entrypoint.Dispatcher;
import oracle.dbtools.http.entrypoint.DispatcherNotFoundException;
import oracle.dbtools.http.errors.MethodNotAllowedException;
import oracle.dbtools.http.filters.HttpFilter;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.CrossOriginSharingPolicy;

/**
 * Answers CORS preflight requests. The dispatcher is asked which resource
 * would handle the requested method; if that resource permits cross-origin
 * sharing and the origin is allowed, the Access-Control-Allow-* headers are
 * set. Access-Control-Max-Age comes from security.cors.maxAge (default 3600
 * seconds, omitted when not positive).
 */

@Priority(ring = 3, value = 2147483647)
@Provides( Filter.class )
public class CORSPreflightFilter extends HttpFilter {

  private final int maxAge;
  private final HttpRequests requests;
  private final CrossOriginRequests cors;

  @Inject
  CORSPreflightFilter(
      final HttpRequests request,
      final CrossOriginRequests cors,
      final Configuration conf) {
    this.requests = request;
    this.cors = cors;
    // The configured text, or "3600" when unset, is converted to Integer and unboxed into maxAge.
    this.maxAge = 
        (Integer) PrimitiveTypes.valueOf(
            conf.get(CORS_MAX_AGE, "3600"), Integer.class);
  }

  @Override
  protected void doFilter(
      final HttpServletRequest request,
      final HttpServletResponse response,
      final FilterChain chain) throws IOException, ServletException {
    final boolean preflight = cors.isPreflightRequest(request);
    // A preflight gets its whole response here, and chain.doFilter is never called for it.
    if (preflight) {
      doPreflightRequest(request, response);
    } else {
      chain.doFilter(request, response);
    }
  }

  private void doPreflightRequest(
      final HttpServletRequest request, 
      final HttpServletResponse response) throws DispatcherNotFoundException {
    
    final Services requestScope = requestScope(request);
    // Both flags start true and are only cleared below: corsEnabled when the route denies or has
    // no constraints, methodAllowed when the method is rejected.
    boolean corsEnabled = true;
    boolean methodAllowed = true;
    final Set<String> allowedOrigins = new LinkedHashSet<>();
    final String requestMethod = request.getHeader("Access-Control-Request-Method");
    // Dispatch uses the method the browser intends to send, not OPTIONS, so the chosen route and
    // its constraints match the later real request.
    final HttpServletRequest corsRequest = 
        requests.modify(request)
          .method(requestMethod)
          .build();
    // A DispatcherNotFoundException from choose is not caught here and leaves the method, so no
    // headers are set.
    try {
      final Dispatcher dispatcher = 
          requestScope.acquire(Dispatcher.class);
      final ChosenDispatcher<ServletRequest> chosen = 
          dispatcher.choose(corsRequest);
      final DispatchScore score = chosen.score();
      if(score instanceof CrossOriginSharingConstraints) {
        final CrossOriginSharingConstraints constraints = (CrossOriginSharingConstraints) score;
        final CrossOriginSharingPolicy  policy = constraints.policy();
        if(CrossOriginSharingPolicy.DENY == policy) {
          corsEnabled = false;
        } else {
          final Iterable<String> origins = constraints.allowedOrigins();
          Iterables.add(allowedOrigins, origins);
        }
      } else {
        // A route without CORS constraints gets no Access-Control headers, so the browser blocks
        // the real request.
        corsEnabled = false;
      }
    } catch (MethodNotAllowedException ex) {
      //a resource matches but does not support the requested method,
      //so no methods or headers are advertised as allowed
      methodAllowed = false;
    }
    if(corsEnabled) { 
      final String origin = request.getHeader("Origin");
      // An empty allowedOrigins set accepts any origin other than "null"; a non-empty set requires
      // an exact match after trimming and lower-casing.
      final boolean originAllowed = cors.isAllowedOrigin(origin, allowedOrigins);
      if(originAllowed) {
        // The request's own origin is echoed back rather than "*", because Allow-Credentials is
        // "true".
        response.setHeader("Access-Control-Allow-Origin", origin);
        response.setHeader("Access-Control-Allow-Credentials", "true");
        // A maxAge of zero or below omits the header and leaves preflight caching to the browser.
        if(maxAge > 0) {
          response.setHeader("Access-Control-Max-Age", Integer.toString(maxAge));
        }
        if(methodAllowed) {
          // Only the single requested method is advertised, never the full list of methods the
          // resource supports.
          response.setHeader(
              "Access-Control-Allow-Methods", 
              requestMethod);
          // getHeaders may return null when the container hides headers, so the loop checks for
          // null. Each header line is kept whole, empty lines are dropped and duplicates collapse:
          // lines "x-a", "x-b", "x-a" give "x-a, x-b".
          final Enumeration<String> requestHeaders = request.getHeaders("Access-Control-Request-Headers");
          final Set<String> allowedHeaders = new LinkedHashSet<>();
          while(requestHeaders != null && requestHeaders.hasMoreElements()) {
            final String header = requestHeaders.nextElement();
            if(!NullOrEmpty.nullOrEmpty(header)) {
              allowedHeaders.add(header);
            }
          }
          if(allowedHeaders.size() > 0) {
            response.setHeader(
                "Access-Control-Allow-Headers", Iterables.join(allowedHeaders, ", "));
          }
        }
      }
    }
  }
  
  
  private static final String CORS_MAX_AGE = "security.cors.maxAge";
}
