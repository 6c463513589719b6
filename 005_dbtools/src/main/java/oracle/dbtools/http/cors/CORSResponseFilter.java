/*
 * Adds CORS headers to ordinary cross-origin responses when their headers are committed. A
 * response marked DENY or a preflight response gets none. The request passes through doFilter
 * unchanged, and all the work happens in onCommitHeaders.
 */
package oracle.dbtools.http.cors;

import java.io.IOException;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import javax.inject.Inject;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.headers.InternalHeaders;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.entities.EntityHeaders;
import oracle.dbtools.http.filters.HttpResponseFilter;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Priority(ring = 0, value = 2147483643)
@Provides( Filter.class )
public class CORSResponseFilter extends HttpResponseFilter {
  
  private final CrossOriginRequests cors;
  
  @Inject
  CORSResponseFilter(
      final CrossOriginRequests cors) {
    this.cors = cors;
  }

  /**
   * Names are copied into a TreeSet, so the result is sorted by case-sensitive string order and
   * free of duplicates. Internal headers are then removed through the iterator, which keeps them
   * from being advertised to the browser.
   */
  public Set<String> exposedHeaders(EntityHeaders.Builder headers) {
    final Set<String> exposed = new TreeSet<>(headers.build().headerNames());
    for(final Iterator<String> items = exposed.iterator(); items.hasNext();) {
      final String name = items.next();
      if(InternalHeaders.isInternalHeader(name)) {
        items.remove();
      }
    }
    return exposed;
  }

  @Override
  public EntityHeaders onCommitHeaders(
      final HttpServletRequest request, 
      final EntityHeaders headers) {
    EntityHeaders committed = headers;
    final CORSAccessDecision accessDecision =
        CORSAccessDecision.valueOf(headers);
    final boolean preflight = cors.isPreflightRequest(request);
    if(cors.isCrossOriginRequest(request) &&
        CORSAccessDecision.ALLOW == accessDecision &&
        !preflight) {
      final EntityHeaders.Builder modified = headers.modify();
      final String origin = request.getHeader("Origin");
      modified.set("Access-Control-Allow-Origin", origin);
      modified.set("Access-Control-Allow-Credentials", "true");
      //ensure the origin request header value is added to response.
      //In case more than 1 origin is allowed, enforcing 
      //the vary header(s)s ensures the right origin 
      //value is cached, per request origin, between client and server
      modified.add(HttpHeader.VARY, "Origin");
      // The list is taken from the modified builder, after Allow-Origin, Allow-Credentials and
      // Vary were set, so those names are exposed as well.
      final Set<String> exposedHeaders = exposedHeaders(modified);
      modified.add("Access-Control-Expose-Headers", Iterables.join(exposedHeaders, ", "));
      committed = modified.build();
    }
    return committed;
  }

  
  @Override
  protected void doFilter(
      final HttpServletRequest request, 
      final HttpServletResponse response, 
      final FilterChain chain
      ) throws IOException, ServletException {
    chain.doFilter(request, response);
  }
}
