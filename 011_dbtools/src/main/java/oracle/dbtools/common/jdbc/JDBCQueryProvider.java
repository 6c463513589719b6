/*
 * Runs a statement as a query through the injected JDBCCallProvider: it creates the call, binds
 * the parameter map, executes, and returns the row iterator.
 */
package oracle.dbtools.common.jdbc;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;

import oracle.dbtools.common.query.QueryProvider;
import oracle.dbtools.common.query.ResultRow;
import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.Closeables;

/*
 * Query service.
 */
@Service
public class JDBCQueryProvider implements QueryProvider {
	
	@Reference
	private JDBCCallProvider jdbc;

	@Override
	public Iterator<ResultRow> query(Transaction txn, Statement query, Map<String, ?> parameters, boolean closeConnection) {
		JDBCQuery call = null;
		Iterator<ResultRow> results = null;
		try {
		    call = jdbc.query(txn, query, closeConnection);
		    call.bind(parameters);
		    // On success the call stays open; with JDBCQueryImpl, closing the returned iterator
		    // closes the call.
		    results = call.execute();		    	    
        	return results;
		} catch (SQLException e) {
			// results is still null unless execute returned; both are closed before the error is
			// rethrown as an unchecked JDBCException.
			Closeables.close(results, call);
			throw JDBCException.wrap(e);
		}
	}

}
