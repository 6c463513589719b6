/*
 * Builds the callback handler chain for a request, placing HTTP Basic credential decoding in front
 * of the scope handler and the handlers from handlers(request).
 */
package oracle.dbtools.http.auth;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.AuthenticationScope;

public class HttpBasicAuthentication
  extends CallbackHandlers
{
  public HttpBasicAuthentication(HttpServletRequest request)
  {
    super(new HttpBasicAuthenticationHandler(
            new AuthenticationScopeHandler(AuthenticationScope.ALL,handlers(request))));
  }
}
