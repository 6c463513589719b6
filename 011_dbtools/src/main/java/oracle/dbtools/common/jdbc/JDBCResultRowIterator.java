/*
 * Adapts a JDBCQueryImpl's results to the Results interface. The constructor executes the query,
 * wraps the ResultSet in a ResultSetIterator limited by the statement's max rows, and layers
 * QueryPagination on top. Iteration and paging calls go to that paginated view, and close releases
 * the rows before the call.
 */
package oracle.dbtools.common.jdbc;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.dbtools.common.query.QueryPagination;
import oracle.dbtools.common.query.ResultRow;
import oracle.dbtools.common.query.Results;
import oracle.dbtools.common.util.Closeables;

class JDBCResultRowIterator implements Results {
		  
	  /*
	   * The result rows.
	   */
	   private final Results rows;

	  /*
	   * The current call.
	   */
	   private final JDBCQueryImpl call;
	   
	  /*
	   * Constructor for RowIterator should not been called directly.
	   */
	   protected JDBCResultRowIterator(JDBCQueryImpl call, boolean cacheLobs) throws SQLException {
		  this.call = call;
		  ResultSet rs = call.resultSet();
		  ResultSetIterator results = new ResultSetIterator(
				call.toString(), rs, 
		        call.preparedStatement().getMaxRows(),
		        cacheLobs);
		  // pageOffset and pageSize are answered by this pagination wrapper, not by the raw
		  // iterator.
		  this.rows = QueryPagination.paginated(call, results);
	   }
       
       public boolean beforeNext() {
    	   return rows.beforeNext();
       }
       
       public void close() throws IOException {
  		 // Rows are closed before the call, so the result set is released before its statement;
  		 // closing the call also closes the transaction when the query was created with
  		 // closeConnection.
  		 Closeables.close(rows);
  		 Closeables.close(call);
  	   }

	   public boolean hasNext() {
		   return rows.hasNext();
	   }
	
	   public ResultRow next() {
		  // pos is incremented before delegating, so it counts next calls even when the delegate
		  // throws.
		  pos++;
		  return rows.next();
	   }
	
       public long pageOffset() {
		   return rows.pageOffset();
	   }

	   public long pageSize() {
		   return rows.pageSize();
	   }

	   public void remove() {
		   rows.remove();
	   }
	
	   public String toString() {
		   return call.toString();
	   }
	
	   private int pos = 0;
}
