package oracle.dbtools.rt.oauth;

import javax.security.auth.callback.Callback;

import oracle.dbtools.common.util.CompoundPrincipal;

/**
 * Asks for the compound principal of the request being authenticated; null until answered.
 */
public class CompoundPrincipalCallback implements Callback {

  /**
   * This stays null until a handler answers the callback, so readers must allow for null.
   */
  private CompoundPrincipal principal;

  public CompoundPrincipal getPrincipal() {
    return principal;
  }

  public void setPrincipal(CompoundPrincipal principal) {
    this.principal = principal;
  }
}
