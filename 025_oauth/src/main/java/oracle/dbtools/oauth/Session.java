package oracle.dbtools.oauth;

import java.math.BigDecimal;

/**
 * An OAuth user session: its id and the state it holds (the principal in the form of
 * {@link oracle.dbtools.auth.RoleBasedPrincipals#toString}).
 */
public class Session {
  private final BigDecimal id;
  private final String state;

  /**
   * Neither value is checked, so either may be null.
   */
  public Session(BigDecimal id, String state) {
    this.id = id;
    this.state = state;
  }

  public BigDecimal getId() {
    return id;
  }

  public String getState() {
    return state;
  }
}
