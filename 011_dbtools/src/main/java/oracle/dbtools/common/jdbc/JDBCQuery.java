package oracle.dbtools.common.jdbc;

import java.sql.SQLException;
import java.util.Iterator;

import oracle.dbtools.common.query.ResultRow;
import oracle.dbtools.common.stmt.Bindable;

/**
 * {@link java.sql.PreparedStatement} representation.
 */
public interface JDBCQuery extends Bindable, AutoCloseable {
     
     /*
      * File, InputStream, and Reader must be closed to ensure
      * resources are cleaned up.  Closing the statement 
      * will release any related resources.
      */
	/**
	 * Close all resources associated with this call.
	 * @throws SQLException
	 */
    @Override
    public void close() throws SQLException;
     
    /**
     * Set the fetch size on the database statement.  To speed rendering of data
     * this value should be set based on the estimated output data size per row and the
     * page size (i.e. the number of rows returned per request).
     * @param fetchSize A database fetch size.
     * @throw SQLException If unable to set the fetchSize.
     */
    public void setFetchSize(int fetchSize) throws SQLException;
   
     
     
    /*
     * Execute the query, which might require database roundtrips.
     * @return An iterator over the query results.
     * @throws SQLException On a database error.
     */
    public Iterator<ResultRow> execute() throws SQLException;    
}
