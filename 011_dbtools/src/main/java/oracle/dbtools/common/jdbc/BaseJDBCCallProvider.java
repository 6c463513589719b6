/*
 * Turns statements into prepared JDBC calls and queries inside a transaction, and opens
 * transactions for a principal. A transaction is created from the principal's connection, with a
 * statement timeout and a row limit read from that principal's configuration. Each statement is
 * then encoded, passed through translate, and prepared on the transaction with its generated
 * columns. Those limits are applied before the statement is wrapped in a call or a query. Every
 * Transaction handed in must be a JDBCTransactionImpl, since the code casts it. Subclasses may
 * override connection, translate and cacheLobs.
 */
package oracle.dbtools.common.jdbc;

import java.security.Principal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Objects;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.timing.ExecutionTimers;
import oracle.dbtools.common.timing.TimingPoint;
import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.plugin.api.conf.Configuration;

public abstract class BaseJDBCCallProvider implements JDBCCallProvider {
	
	@Override
	public JDBCCall call(Transaction transaction, Statement stmt) throws SQLException {
		// Only call marks the transaction as modified after preparing; query leaves that flag
		// alone.
		PreparedStatement cStmt = prepareStatement(transaction, stmt);
		((JDBCTransactionImpl)transaction).modified();
		configureStatement(transaction, cStmt);
		return new JDBCCallImpl(cStmt, stmt);
	}

	@Deprecated
	@Override
	public JDBCCall insert(Transaction transaction, Statement stmt, String... generatedColumns) throws SQLException {
		// Generated columns are attached by rebuilding the statement, and prepareStatement later
		// passes them to prepareCall.
		stmt = addGeneratedColumns(stmt, generatedColumns);
		return call(transaction, stmt);
	}
	
	public JDBCQuery query(Transaction txn, Statement stmt, boolean closeConnection) throws SQLException {
		PreparedStatement pStmt = prepareStatement(txn, stmt);
		configureStatement(txn, pStmt);
		// closeConnection is handed through to the query object together with the cacheLobs
		// setting.
		return query(txn, pStmt, stmt, closeConnection);		
	}
	
	public JDBCTransaction transaction(Principal principal) throws SQLException {
		Connection connection = connection(principal);
		// A null connection from connection(principal) becomes IllegalStateException, so callers
		// never get a transaction without a connection.
		if (connection == null) {
			throw new IllegalStateException();
		}
		// The timeout and row limit are fixed when the transaction is created. Later statements
		// read them back from the transaction rather than from the configuration.
		return new JDBCTransactionImpl(connection, statementTimeout(principal), maxRows(principal), JDBCMetricsPrincipal.principal(principal));
	}			
	
	protected void activated(ExecutionTimers timers) {
		Objects.requireNonNull(timers);
		this.timers = timers;
	}
	
	protected boolean cacheLobs() {
		return false;
	}

	/**
	 * Uses a JDBCPrincipal directly, or the one inside a CompoundPrincipal together with any proxy
	 * user. Any other principal, or a compound without a JDBCPrincipal, falls back to the default
	 * pool principal.
	 */
	protected Connection connection(Principal principal) throws SQLException {
		String proxyUser = null;
		JDBCPrincipal jdbcPrincipal = null;
		if (principal instanceof JDBCPrincipal) {
			jdbcPrincipal = (JDBCPrincipal)principal;
		} else if (principal instanceof CompoundPrincipal) {
			CompoundPrincipal compound = (CompoundPrincipal)principal;
			jdbcPrincipal = compound.principal(JDBCPrincipal.class);
			proxyUser = JDBCProxyPrincipal.jdbcProxyUser(compound);
		}
		if (jdbcPrincipal == null) {
			jdbcPrincipal = defaultPoolPrincipal();
		}
		TimingPoint timingPoint = new TimingPoint(TimingPoint.FINE_TIMING, "legacy db call: " + jdbcPrincipal.getName());
		if (null != proxyUser) {
			timingPoint = timingPoint.modify().name("legacy db call: " + proxyUser).build();
		}					
		// proxyUser stays null unless the principal was a CompoundPrincipal.
		Connection conn = jdbcPrincipal.connection(proxyUser);
		if (conn == null) {
			return null;
		}				
		return conn;
	}			
	
	protected String translate(String sql) {
		return sql;
	}
		
	private Statement addGeneratedColumns(Statement stmt, String[] generatedColumns) {
		return stmt.modify().generatedColumns(generatedColumns).build();
	}
	
	private void configureStatement(Transaction txn, PreparedStatement stmt) throws SQLException {
		int statementTimeout = statementTimeout(txn);
		// A timeout of 0 is applied, and JDBC treats it as no limit; a negative timeout leaves the
		// driver default. A row limit of 0 or less is not set at all.
		if (statementTimeout >= 0) {
			stmt.setQueryTimeout(statementTimeout);
		}
		int maxRows = maxRows(txn);
		if (maxRows > 0) {
			stmt.setMaxRows(maxRows);
		}
	}

	/**
	 * Resolves the principal the same way connection does, but without a proxy user. It then
	 * parses the setting as an int, so a non-numeric value throws NumberFormatException, which is
	 * not caught here.
	 */
	private int confValue(Principal principal, String property, int defaultValue) {
		int value = defaultValue;
		 JDBCPrincipal jdbcPrincipal = null;
		if (principal instanceof JDBCPrincipal) {
			jdbcPrincipal = (JDBCPrincipal)principal;
		} else if (principal instanceof CompoundPrincipal) {
			CompoundPrincipal compound = (CompoundPrincipal)principal;
			jdbcPrincipal = compound.principal(JDBCPrincipal.class);
		}
		if (jdbcPrincipal == null) {
			jdbcPrincipal = defaultPoolPrincipal();
		}
		if (jdbcPrincipal != null) {
			try {
				Configuration conf = jdbcPrincipal.conf();
				if (conf != null) {
					value = Integer.parseInt(conf.get(property, Integer.toString(defaultValue)));
				}
			} catch (IllegalStateException e) {
				LOG.fine(e);
			}
		}
		return value;
	}
	
	private int maxRows(Principal principal) {
		// Defaults to 10000 rows when the property is absent.
		return confValue(principal, "jdbc.maxRows", 10000);
	}

	private int maxRows(Transaction txn) {
		return ((JDBCTransactionImpl)txn).maxRows();
	}

	private PreparedStatement prepareStatement(Transaction transaction, Statement stmt) throws SQLException {
		if (transaction == null) {
			throw new IllegalArgumentException("A transaction scope must be provided");
		}
		String sql = translate(Statement.encode(stmt));
		// The iterable is counted first so the array can be sized exactly before it is filled in
		// order.
		int size = Iterables.size(stmt.generatedColumns());
		String[] generatedColumns = new String[size];
		int i=0; for (String generatedColumn : stmt.generatedColumns()) {
			generatedColumns[i++] = generatedColumn;
		}
		PreparedStatement cStmt = ((JDBCTransactionImpl)transaction).prepareCall(sql, generatedColumns);			
		return cStmt;
	}

	private JDBCQueryImpl query(Transaction txn, PreparedStatement pStmt, Statement stmt, boolean closeConnection) {
		return new JDBCQueryImpl((JDBCTransactionImpl)txn, pStmt,stmt, cacheLobs(),closeConnection);
	}
	
	private int statementTimeout(Principal principal) {
		// Defaults to 900, which setQueryTimeout reads as seconds.
		return confValue(principal, "jdbc.statementTimeout", 900);
	}

	private int statementTimeout(Transaction txn) {
		return ((JDBCTransactionImpl)txn).statementTimeout();
	}
	
	@Override
	public JDBCPrincipal defaultPoolPrincipal() {
		return principal(DEFAULT_POOL_ID);
	}

	static final Log LOG = Log.get(BaseJDBCCallProvider.class);
	/**
	 * Identifier of the pool used whenever a principal carries no JDBCPrincipal.
	 */
	private static final DataSourceIdentifier DEFAULT_POOL_ID = DataSourceIdentifier.builder("apex").build();
		
	/**
	 * Set by activated, which rejects null.
	 */
	private ExecutionTimers timers;
}
