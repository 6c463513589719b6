package oracle.dbtools.rt.authentication;

import oracle.dbtools.auth.AuthenticationStatus;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.SecurityConstraint;
import oracle.dbtools.rt.web.WebException;

/**
 * Security Configuration for a path.
 * 
 * 
 */
public class SecurityConfig {

  private final SecurityConstraint constraint;
  private final LogonRealm logonRealm;
  private final AuthenticationRealm scope;

  /**
   * Create a security construct with the provided parameters
   * 
   * @param constraint: the constraint type
   * @param realm: the authentication scope for the constraint
   * @param logonRealm: where logon is done (if at all)
   */
  public SecurityConfig(SecurityConstraint constraint, AuthenticationRealm realm, LogonRealm logonRealm) {
    super();
    this.constraint = constraint;
    // A null realm or logon realm is replaced by NONE, so neither field is ever null after
    // construction.
    if (realm == null) {
      scope = AuthenticationRealm.NONE;
    }
    else {
      scope = realm;
    }
    if (logonRealm == null) {
      this.logonRealm = LogonRealm.NONE;
    }
    else {
      this.logonRealm = logonRealm;
    }
  }

  /**
   * 
   * @param principal: the authenticated principal
   * @return the authorization status of the principal
   */
  public AuthenticationStatus authorize(CompoundPrincipal principal) {
    // Authorization is decided by the logon realm, not by the constraint or the realm.
    return logonRealm.authorize(principal);
  }

  /**
   * 
   * @return the security constraint
   */
  public SecurityConstraint constraint() {
    return constraint;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    SecurityConfig other = (SecurityConfig)obj;
    // Constraint and realm are compared by identity, which relies on them being enum-like
    // constants.
    if (constraint != other.constraint)
      return false;
    // The null branch is kept for symmetry, but the constructor never leaves logonRealm null.
    if (logonRealm == null) {
      if (other.logonRealm != null)
        return false;
    }
    else if (!logonRealm.equals(other.logonRealm))
      return false;
    if (scope != other.scope)
      return false;
    return true;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Fields are combined in the same order as equals compares them, so equal configs hash alike.
    result = prime * result + ((constraint == null) ? 0 : constraint.hashCode());
    result = prime * result + ((logonRealm == null) ? 0 : logonRealm.hashCode());
    result = prime * result + ((scope == null) ? 0 : scope.hashCode());
    return result;
  }

  /**
   * @return the logon configuration
   */
  public LogonRealm logonRealm() {
    return logonRealm;
  }

  /**
   * 
   * @param request
   * @param authStatus: the underlying status if the authorization failed
   * @return a response indicating that the request was not authorized
   */
  public WebException notAuthorized(RequestEntity request, AuthenticationStatus authStatus) {
    // The logon realm builds the failure response, e.g. pointing to where logon happens.
    return logonRealm.notAuthorized(request, authStatus);
  }

  /**
   * 
   * @return the authentication realm
   */
  public AuthenticationRealm realm() {
    return scope;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("SecurityConfig [constraint=");
    builder.append(constraint);
    builder.append(", realm=");
    builder.append(scope);
    builder.append(", logonConfig=");
    builder.append(logonRealm);
    builder.append("]");
    return builder.toString();
  }

}
