/*
 * Contract for attaching authorization constraints to a request and enforcing them.
 * Implementations may return a rebuilt request, which callers must use from then on.
 */
package oracle.dbtools.http.auth;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.http.errors.UnauthorizedException;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;

public interface RequestAuthorization
{
  HttpServletRequest addConstraint(HttpServletRequest request, AuthorizationConstraint constraint);
  AuthorizationConstraint authorizationConstraint(HttpServletRequest request);
  public HttpServletRequest authorize(HttpServletRequest request, HttpServletResponse response)
    throws UnauthorizedException, RemoteValidationException;
  boolean isPublicResource(HttpServletRequest request);
}
