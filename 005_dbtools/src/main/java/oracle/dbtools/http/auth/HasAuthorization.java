/*
 * Lets a component supply the authorization constraint for a request, or null when it has none.
 */
package oracle.dbtools.http.auth;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.plugin.api.security.AuthorizationConstraint;

public interface HasAuthorization
{
  public AuthorizationConstraint authorizationConstraint(HttpServletRequest request);
}
