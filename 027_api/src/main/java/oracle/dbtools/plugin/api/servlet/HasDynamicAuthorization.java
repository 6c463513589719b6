/*
 * Lets a resource choose an authorization constraint for each request, and provides a shared
 * sentinel constraint named USE_DEFAULT_CONSTRAINTS.
 */
package oracle.dbtools.plugin.api.servlet;

import java.io.IOException;
import java.security.Principal;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.plugin.api.security.AuthenticationChallenge;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;

public abstract interface HasDynamicAuthorization {
  /**
   * Sentinel that never authorizes and returns null challenges; it equals only itself under both
   * equals overloads, because equals(Object) and hashCode come from Object, so test for it by
   * identity.
   */
  public static final AuthorizationConstraint USE_DEFAULT_CONSTRAINTS = new AuthorizationConstraint()
  {
    public boolean authorized(Principal p) {
      return false;
    }
    
    public AuthenticationChallenge[] challenges() {
      return null;
    }
    
    // Identity comparison, so no other constraint with the same name is ever equal to this
    // sentinel.
    public boolean equals(AuthorizationConstraint constraint) {
      return this == constraint;
    }
    
    public String name()
    {
      return "__DEFAULT_CONSTRAINT__";
    }
    
    public String toString()
    {
      return "USE_DEFAULT_CONSTRAINTS";
    }
  };
  
  public abstract AuthorizationConstraint getConstraint(HttpServletRequest request)
    throws ServletException, IOException;
}
