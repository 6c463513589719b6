/*
 * Builds the callback handler chain used for resource-owner authentication from a request,
 * ignoring sessions so only credentials in the request count.
 */
package oracle.dbtools.oauth;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.AuthenticationScope;
import oracle.dbtools.http.auth.AuthenticationScopeHandler;
import oracle.dbtools.http.auth.CallbackHandlers;

public class ResourceOwnerAuthentication
  extends CallbackHandlers
{
 
  public ResourceOwnerAuthentication(HttpServletRequest request)
  {
    super(new ResourceOwnerCredentialsHandler(new AuthenticationScopeHandler(AuthenticationScope.IGNORE_SESSIONS, 
                                                                              handlers(request))));
  }
}
