/*
 * Signals an attempt to register an authorization constraint that conflicts with one already
 * present, and keeps both so a caller can report or inspect them.
 */
package oracle.dbtools.http.auth;

import oracle.dbtools.plugin.api.security.AuthorizationConstraint;

public class DuplicateAuthorizationConstraintException extends IllegalArgumentException
{
  /**
   * Package-private, so only code in this package raises it; the message embeds both constraints'
   * string forms.
   */
  DuplicateAuthorizationConstraintException(AuthorizationConstraint existing, AuthorizationConstraint duplicate)
  {
    super("Attempting to add duplicate constraint:" + duplicate + 
          " which conficts with existing contraint"+ existing);
    this.existing = existing;
    this.duplicate = duplicate;
  }
  
  public AuthorizationConstraint existing()
  {
    return existing;
  }
  
  public AuthorizationConstraint duplicate()
  {
    return duplicate;
  }
  
  private final AuthorizationConstraint existing;
  private final AuthorizationConstraint duplicate;
  private static final long serialVersionUID = -1546818775167623578L;
}
