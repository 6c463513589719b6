/*
 * Decides the authentication scope for a request from the _auth_ parameter and, for the force
 * value, rewrites the request so it carries no session credentials. checkAuthenticationScope must
 * run first, since it stores the scope attribute that authenticationScope(request) looks for.
 */
package oracle.dbtools.http.auth;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.AuthenticationScope;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.http.servlet.HttpServletRequestBuilder;

class HttpAuthenticationScope
{
  HttpAuthenticationScope(AuthenticationScope defaultScope)
  {
     this.defaultScope = defaultScope;
  }
  
  /**
   * Without the stored attribute the default scope is returned; with it, the scope is derived
   * again from the parameter rather than read from the attribute.
   */
  AuthenticationScope authenticationScope(HttpServletRequest request)
  {
    AuthenticationScope authScope = (AuthenticationScope)request.getAttribute(AUTH_SCOPE_ATTR);
    if (authScope == null)
        return defaultScope;

    String forceAuth = request.getParameter(FORCE_AUTH);
    return authenticationScope(forceAuth);
  }

  HttpServletRequest checkAuthenticationScope(HttpRequests requests, HttpServletRequest request)
  {
    String forceAuth = request.getParameter(FORCE_AUTH);
    if (forceAuth != null) {
      AuthenticationScope authenticationScope = authenticationScope(forceAuth);
      // Check if we have got a request to ignore currently logged in users
      if (AuthenticationScope.IGNORE_SESSIONS == authenticationScope) {
        // The changes are made on a builder, so only the request it builds shows them, and the
        // caller must carry on with the returned request.
        HttpServletRequestBuilder modified = requests.modify(request);
        modified.addAttribute(AUTH_SCOPE_ATTR, authenticationScope);
        // Remove authorization and cookie headers
        modified.removeHeaders(HttpHeader.AUTHORIZATION, HttpHeader.COOKIE);
        return modified.build();
      }
    }
    return request;
  }
  
  /**
   * Only the exact, case-sensitive value force maps to IGNORE_SESSIONS; any other value, including
   * null, gives ALL.
   */
  private AuthenticationScope authenticationScope(String forceAuth)
  {
    // we only support force at present!
    if ("force".equals(forceAuth))
      return AuthenticationScope.IGNORE_SESSIONS;
    return AuthenticationScope.ALL;
  }

  private final AuthenticationScope defaultScope;

  private final static String AUTH_SCOPE_ATTR = AuthenticationScope.class.getName();
  private final static String FORCE_AUTH = "_auth_";
}
