/* Stand-in for the maker's JDBC driver prepared statement interface: the program only casts to it. */
package oracle.jdbc;

import java.sql.PreparedStatement;

/**
 * Declares none of the driver's own statement members, unlike the driver's interface.
 */
public interface OraclePreparedStatement extends PreparedStatement, OracleStatement {
}
