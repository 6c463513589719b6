/*
 * A constraint whose failure makes RequestAuthorizationProvider report not found instead of
 * unauthorized; it also carries a reason.
 */
package oracle.dbtools.http.auth;

import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;

public interface RemoteValidationAuthorizationConstraint
  extends AuthorizationConstraint
{
  Reason reason(); 
}
