/*
 * Checks each dispatched request against the cross-origin rules of the route it was matched to,
 * before the servlet runs. Only routes whose dispatch score carries CrossOriginSharingConstraints
 * are checked. A refused origin ends dispatch with CORSAccessForbiddenException, and every other
 * request passes through unchanged.
 */
package oracle.dbtools.http.cors;

import javax.inject.Inject;
import javax.servlet.Servlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.http.dispatch.hooks.DispatchHook;
import oracle.dbtools.http.dispatch.hooks.DispatchHookBase;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides
@Priority(2147483642)
public class CORSDispatchHook extends DispatchHookBase implements DispatchHook {
  
  @Inject
  CORSDispatchHook(final CrossOriginRequests cors) {
    this.cors = cors;
  }
  
  @Override
  public HttpServletRequest before(
      final Servlet servlet, 
      final HttpServletRequest request, 
      final HttpServletResponse response) throws CORSAccessForbiddenException {
    // Routes whose score does not implement the constraints interface declare no CORS rules, so
    // they are not validated at all.
    final DispatchScore score = score(request);
    if(score instanceof CrossOriginSharingConstraints) {
      final CrossOriginSharingConstraints configured = (CrossOriginSharingConstraints) score;
      // Throws when the request is cross-origin and its origin is refused; same-origin requests
      // and requests without Origin always pass.
      cors.validateRequest(configured, request);
    }
    return request;
  }
  
  private final CrossOriginRequests cors;

}
