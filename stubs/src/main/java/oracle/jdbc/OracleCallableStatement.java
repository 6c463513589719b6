/* Stand-in for the maker's JDBC driver callable statement interface: reads OUT values as the driver's own types. */
package oracle.jdbc;

import java.sql.CallableStatement;
import java.sql.SQLException;

import oracle.sql.Datum;

public interface OracleCallableStatement extends CallableStatement, OraclePreparedStatement {

    /**
     * The OUT value as the driver's own type, {@code null} for SQL NULL.
     */
    Datum getOracleObject(int index) throws SQLException;
}
