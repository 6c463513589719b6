package oracle.dbtools.common.stmt.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A closeable query statement that can return only the JDBC result set
 * to the executed SELECT statement.
 * 
 */
public interface QueryStatement extends AutoCloseable
{
    @Override
    void close() throws SQLException;
    
    /**
     * Runs the statement as a query and returns its rows; the caller closes the result set.
     */
    ResultSet executeQuery() throws SQLException;
}
