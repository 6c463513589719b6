/*
 * Two-valued enum; of turns true into ENABLED and false into DISABLED.
 */
package oracle.dbtools.http.errors;

public enum TracingStatus
{   
  ENABLED,
  DISABLED;
  
  public static TracingStatus of(boolean enabled) {
    return enabled ? ENABLED : DISABLED;
  }
}
