/*
 * Enumerates three states: approved, denied and pending.
 */
package oracle.dbtools.rt.oauth;

public enum Status
{
  APPROVED,
  DENIED,
  PENDING
}
