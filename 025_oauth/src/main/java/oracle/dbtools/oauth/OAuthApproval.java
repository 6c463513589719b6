package oracle.dbtools.oauth;

import java.math.BigDecimal;

/**
 * A user's approval of a client: its status (null when none is recorded), its id, the database id
 * of its client and, while it waits for the user, the id of its pending approval.
 */
public class OAuthApproval {
  final OAuthProviderImpl.Status status;
  private final BigDecimal id;
  private final String username;
  private final BigDecimal clientId;
  private BigDecimal pendingId;

  public OAuthApproval(OAuthProviderImpl.Status status, BigDecimal id, String username, BigDecimal clientId) {
    this.status = status;
    this.id = id;
    this.username = username;
    this.clientId = clientId;
  }

  public OAuthProviderImpl.Status getStatus() {
    return status;
  }

  public BigDecimal getId() {
    return id;
  }

  public String getUsername() {
    return username;
  }

  public BigDecimal getClientId() {
    return clientId;
  }

  public BigDecimal getPendingId() {
    return pendingId;
  }

  public void setPendingId(BigDecimal pendingId) {
    this.pendingId = pendingId;
  }

  @Override
  public String toString() {
    return "OAuthApproval [id=" + id + ", status=" + status + ", username=" + username + ", pendingId=" + pendingId + "]";
  }
}
