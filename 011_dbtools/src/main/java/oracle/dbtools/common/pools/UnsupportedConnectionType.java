package oracle.dbtools.common.pools;

import java.sql.SQLException;

/** 
 * Common type for errors generated when a connection does not support the
 * operation requested by a caller because of its connection type.
 */
public class UnsupportedConnectionType extends RuntimeException {
  
  /**
   * The SQLException is kept as the cause; either type may be null and then prints as "null" in
   * the message.
   */
  UnsupportedConnectionType(final ConnectionType expected, final ConnectionType actual, final SQLException exception) {
    super(msg(expected, actual), exception);
    
    this.expected = expected;
    this.actual = actual;
  }
  
  public ConnectionType expected() {
    return this.expected;
  }
  
  public ConnectionType actual() {
    return this.actual;
  }
  
  //
  //‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾‾
  // Private implementation
  //____________________________________

  private static final long serialVersionUID = 3557122470686867543L;
  
  private final ConnectionType expected;
  private final ConnectionType actual;
  
  private static String msg(final ConnectionType expected, final ConnectionType actual) {
    return 
      "Could not complete operation because expected a connection of type: " +
      expected +
      ", but got a connection of type: " + actual;
  }
  
}
