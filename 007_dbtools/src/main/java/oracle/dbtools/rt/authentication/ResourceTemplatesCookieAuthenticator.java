/*
 * Authenticates resource-template requests by checking the Origin header first and then delegating
 * to the inherited session verification. verify gets the servlet request through a callback and
 * accepts it only when checkOrigin passes. It then hands the same callback handler to
 * SessionVerifierBase.verify, which asks the handler for a fresh set of callbacks. Any other case
 * gives an unknown result.
 */
package oracle.dbtools.rt.authentication;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.HttpServletRequestCallback;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.http.servlet.UriRequest;

/**
 * Authenticate a request to a resource template.  Requests without an Origin header, or with
 * an origin matching that of the request, have their session verified.  Otherwise, the request
 * is unauthenticated.
 *
 */
@Service
@Authenticates(AuthenticationRealm.RESOURCE_TEMPLATES)
public class ResourceTemplatesCookieAuthenticator extends SessionVerifierBase implements RealmAuthenticator {

  @Override
  public AuthenticationResult verify(CallbackHandler callbackHandler) {
    HttpServletRequestCallback request = new HttpServletRequestCallback();
    Callback[] callbacks = new Callback[] { request };
    try {
      callbackHandler.handle(callbacks);
      HttpServletRequest req = request.getRequest();
      // A null request from the callback is treated like a failed origin check and gives unknown.
      if (req != null && checkOrigin(req)) {
        return super.verify(callbackHandler);
      }
      else {
        return AuthenticationResult.unknown();
      }
    }
    catch (IOException e) {
      throw wrap(e);
    }
    catch (UnsupportedCallbackException e) {
      throw wrap(e);
    }
  }

  private String requestOrigin(HttpServletRequest req) {
    String requestOrigin = UriRequest.uriRequest(req).getOrigin();
    return requestOrigin;
  }

  /**
   * Passes when there is no Origin header, or when the header equals the request's own origin
   * exactly. An Origin naming one host on a request served by another host fails, so the request
   * stays unauthenticated.
   */
  private boolean checkOrigin(HttpServletRequest req) {
    String origin = req.getHeader("Origin");
    String requestOrigin = requestOrigin(req);
    if (origin != null && !requestOrigin.equals(origin)) {
      return false;
    }
    return true;
  }

}
