/*
 * Runs a statement within a transaction with named parameters and returns rows, with a flag asking
 * for paginated results.
 */
package oracle.dbtools.common.query;

import java.util.Iterator;
import java.util.Map;

import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.txn.Transaction;

public interface QueryProvider {
	Iterator<ResultRow> query(Transaction txn, Statement stmt,
			Map<String, ?> parameters, boolean paginated);
}
