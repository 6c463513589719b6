/* Stand-in for the maker's JDBC driver statement interface: the program only casts to it. */
package oracle.jdbc;

import java.sql.Statement;

public interface OracleStatement extends Statement {
}
