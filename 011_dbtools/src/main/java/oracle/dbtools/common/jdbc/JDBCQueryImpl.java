package oracle.dbtools.common.jdbc;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

import oracle.dbtools.common.query.Paginated;
import oracle.dbtools.common.query.QueryPagination;
import oracle.dbtools.common.query.ResultRow;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.jdbc.BindableBase;
import oracle.dbtools.common.util.Closeables;

/**
 * Binds parameters on a prepared statement and runs it as a query; closing it may also close the
 * owning transaction.
 */
public class JDBCQueryImpl extends BindableBase implements JDBCQuery, Paginated {
	
	/*
	 * Whether the statement is paginated.
	 */
     private final boolean paginated;
	
	/*
	 * Cache lobs in the returned values or keep as streams.
	 */
	private final boolean cacheLobs;
	
	/*
	 * Close the connection when the call is closed.
	 */
	private final boolean closeConnection;
	
	/*
	 * The owning transaction.
	 */
	private final JDBCTransactionImpl txn;
	
	/*
	 * Constructor for JDBCQueryImpl. This should not be called directly.  Instead use
	 * the JDBCTransaction to get the call.
	 */
	protected JDBCQueryImpl(JDBCTransactionImpl txn, PreparedStatement preparedStmt, Statement stmt, boolean cacheLobs, boolean closeConnection) {
		super(preparedStmt, stmt);
		this.txn = txn;
	    this.cacheLobs = cacheLobs;
	    this.closeConnection = closeConnection;	   
	    // Decided once from the statement; pageOffset and pageSize depend on it.
	    paginated = QueryPagination.isPaginated(stmt);
	}
	
	/*
	 * Close the statement and, if requested, the transaction.
	 */
	@Override
	public void close() throws SQLException {
		// The statement is closed before the transaction so statement resources go first.
		super.close();
		if (closeConnection) {
			Closeables.close(txn);
		}
	}

	/*
	 * Execute a query call returning an iterator.  
	 * @SQLException An error occurred during query execution.
	 */
	@Override
	public Iterator<ResultRow> execute() throws SQLException {
		// Bind checks run before the result set is opened by the iterator.
		super.beforeExecute();
		return new JDBCResultRowIterator(this, cacheLobs);
	}
	
     /**
      * Check if the text includes pagination code.
      * @return true if query includes auto-pagination code.
      */
     public boolean isAutoPaginated() {
    	 // Detection relies only on the marker text appearing anywhere in the statement.
    	 boolean autoPaginated = stmt.text().indexOf("RN___") != -1;
    	 return autoPaginated;
     }

     /**
      * The offset of the current page.
      * @return page offset for the last page or -1 if query was not paginated.
      */
     public long pageOffset() {
         if (paginated) {
             // Values come from bound parameters; a missing value falls back to the not-paginated
             // result.
             Long pageOffset = (Long) get("page_offset");
             if (pageOffset != null) {
                 return pageOffset;
             }
         }
          return -1;
     }

     /**
      * The size of the next page.
      * @return page size or zero if not paginated.
      */
     public long pageSize() {
          if (paginated) {
             Long pageSize = (Long) get("page_size");
             if (pageSize != null) {
                 return pageSize;
             }
         }
          return 0;
     }

	
     /**
      * {@inheritDoc}
      */
     @Override public void setFetchSize(int fetchSize) throws SQLException {
    	 preparedStatement().setFetchSize(fetchSize);
     }

     
     @Override
     protected PreparedStatement preparedStatement() {
         return super.preparedStatement();
     }
          
    /*
     * Get the result set.
     */
    ResultSet resultSet() throws SQLException {
		// Each call runs the query again; callers should use it once per execute.
		ResultSet rs = preparedStatement().executeQuery();
		return rs;
    }
}
