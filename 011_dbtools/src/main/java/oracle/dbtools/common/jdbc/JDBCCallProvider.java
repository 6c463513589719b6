package oracle.dbtools.common.jdbc;

import java.security.Principal;
import java.sql.SQLException;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.txn.Transaction;

/**
 * Runs statements against the database of a principal, within transactions.
 */
public interface JDBCCallProvider {

	/**
	 * The call is AutoCloseable; close it once it has run.
	 */
	JDBCCall call(Transaction transaction, Statement stmt) throws SQLException;

	/**
	 * The principal of the default pool.
	 */
	JDBCPrincipal defaultPoolPrincipal();

	/**
	 * A call that also returns the values the database generates for the columns named.
	 *
	 * @deprecated name the generated columns in the statement instead
	 */
	@Deprecated
	JDBCCall insert(Transaction transaction, Statement stmt, String... generatedColumns) throws SQLException;

	/**
	 * The principal for the data source named by id. defaultPoolPrincipal() gives the one of the
	 * default pool.
	 */
	JDBCPrincipal principal(DataSourceIdentifier id);

	JDBCQuery query(Transaction txn, Statement stmt, boolean closeConnection) throws SQLException;

	/**
	 * A new transaction on a connection of the principal.
	 */
	JDBCTransaction transaction(Principal principal) throws SQLException;
}
