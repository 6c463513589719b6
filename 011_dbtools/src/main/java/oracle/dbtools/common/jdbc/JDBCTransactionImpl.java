package oracle.dbtools.common.jdbc;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.NullOrEmpty;

/**
 * Implementation of {@code}JDBCTransaction{@code}.
 * 
 */
final class JDBCTransactionImpl implements JDBCTransaction {
	
	/**
	 * @param conn
	 *            the database connection to support running this transaction
	 * @param statementTimeout
	 *            the value to use for a statement timeout or a negative value to not set a timeout
	 * @param maxRows
	 *            the value to use for a maximum rows to fetch per {@code}SQL{@code} statement; negative values are treated as {@code}0{@code}
	 * @param metrics
	 *            principal to be stamped on the session for performance monitoring and other operations
	 */
	JDBCTransactionImpl(final Connection conn, final int statementTimeout, final int maxRows, final JDBCMetricsPrincipal metrics) {
		this.conn = conn;
		this.statementTimeout = statementTimeout;
		// Clamping means a negative maxRows behaves like 0.
		this.maxRows = maxRows < 0 ? 0 : maxRows;
		// Stamps the metrics principal on the connection as soon as the transaction exists, before
		// any statement is prepared.
		JDBCMetricsPrincipal.set(this.conn, metrics);
	}
	
	/**
	 * {@inheritDoc}
	 * 
	 * On close, if the connection is still valid and was modified, it is committed, or rolled back if this transaction
	 * was marked rollback only. The connection is then closed.
	 */
	@Override
	public void close() throws IOException {
		try {
			try {
				// Commit or rollback happens only for a valid connection that was flagged modified; an
				// unmodified transaction is closed without either.
				if (JDBCConnections.isValid(conn) && modified) {
					if (rollbackOnly) {
						conn.rollback();
					}
					else {
						conn.commit();
					}
				}
			}
			finally {
				// Reached whether or not a commit or rollback ran, and also when commit or rollback
				// throws, so the connection is always closed.
				Closeables.close(conn);
				closed = true;
			}
		}
		catch (final SQLException exception) {
			throw new IOException(exception);
		}
	}
	
	@Override
	public void rollbackOnly() {
		rollbackOnly = true;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("JDBCTransactionImpl [conn=");
		builder.append(conn);
		builder.append(", modified=");
		builder.append(modified);
		builder.append(", rollbackOnly=");
		builder.append(rollbackOnly);
		builder.append(", closed=");
		builder.append(closed);
		builder.append("]");
		return builder.toString();
	}
	
	/**
	 * @return the transaction connection
	 * 
	 * @throws JDBCException
	 *             if the connection is missing or closed
	 */
	Connection connection() {
		try {
			// A null or closed connection is reported as a wrapped IOException, so callers see one
			// JDBCException type for both cases.
			if (conn == null || conn.isClosed()) {
				throw JDBCException.wrap(new IOException("connection is closed"));
			}
		}
		catch (final SQLException exception) {
			throw JDBCException.wrap(exception);
		}
		return conn;
	}
	
	/**
	 * The {@code}max rows{@code} limit to be used with all result sets
	 */
	int maxRows() {
		return maxRows;
	}
	
	/**
	 * Flags this transaction as modified so that it is committed or rolled back on close
	 */
	void modified() {
		modified = true;
	}
	
	/**
	 * Factory for creating prepared statements within the scope of this transaction. When the transaction's statement timeout is
	 * not negative it is set as the query timeout of the statement.
	 * 
	 * @return a new prepared statement for the appropriate {@code}SQL{@code} and where a list of generated {@code}SQL{@code} columns is provided a
	 *         {@code}prepareStatement{@code} will be used otherwise a {@code}prepareCall{@code} will be used
	 * 
	 */
	PreparedStatement prepareCall(String sql, String... generatedColumns) throws SQLException {
		Connection conn = connection();
		final PreparedStatement stmt;
		// With no generated columns a callable statement is used; otherwise prepareStatement asks
		// the driver to return those columns.
		if (NullOrEmpty.nullOrEmpty(generatedColumns)) {
			stmt = conn.prepareCall(sql);
		}
		else {
			stmt = conn.prepareStatement(sql, generatedColumns);
		}
		// Zero is passed through to the driver; only a negative timeout skips setQueryTimeout.
		if (statementTimeout >= 0) {
			stmt.setQueryTimeout(statementTimeout);
		}
		return stmt;
	}
	
	/**
	 * The timeout to use for all statements or a negative value to not set a timeout
	 */
	int statementTimeout() {
		return statementTimeout;
	}
	
	/** Whether this transaction has been closed. */
	private boolean closed = false;
	/** The database connection to support running this transaction. */
	private final Connection conn;
	/**
	 * Limits the maximum number of rows to fetch per {@code}SQL{@code} statement.
	 */
	private final int maxRows;
	/**
	 * Whether this transaction DB connection has been modified and has to be committed or rolled back on close.
	 */
	private boolean modified = false;
	/**
	 * Whether this transaction has been marked rollback only in which case the connection will be rolled back rather that committed.
	 */
	private boolean rollbackOnly;
	/** The timeout value to use for all statements */
	private final int statementTimeout;
}
