/*
 * A servlet filter that lets a client ask for fresh authentication. It passes each request through
 * HttpAuthenticationScope, which, when the _auth_ parameter is force, strips the Authorization and
 * Cookie headers and records the ignore-sessions scope. It then continues the chain with that
 * possibly replaced request.
 */
package oracle.dbtools.http.auth;

import java.io.IOException;

import javax.inject.Inject;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.auth.AuthenticationScope;
import oracle.dbtools.http.filters.HttpFilter;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides
@Priority(ring=0,value=Integer.MAX_VALUE)
public class ForceAuthFilter
  extends HttpFilter
  implements Filter
{
  @Inject
  public ForceAuthFilter(HttpRequests requests)
  {
    this.requests = requests;
    // The default scope ALL is not consulted by checkAuthenticationScope, which reads only the
    // request parameter.
    this.authScope = new HttpAuthenticationScope(AuthenticationScope.ALL);
  }
  
  @Override
  protected void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
    throws IOException, ServletException
  {
    request = authScope.checkAuthenticationScope(requests, request);
    chain.doFilter(request, response);
  }

  private final HttpAuthenticationScope authScope;
  private final HttpRequests requests;
}
