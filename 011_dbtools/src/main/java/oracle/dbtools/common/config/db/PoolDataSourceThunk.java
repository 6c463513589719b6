/*
 * Wraps a UCP pool data source so that every JDBC and pool call is forwarded unchanged to a
 * delegate, while close() releases only the extra resources supplied at construction. The
 * delegate, the log and the array of extra resources are fixed when the object is built. The copy
 * constructor shares them by reference, so a subclass built from another instance owns the same
 * resources. The delegate itself is closed only if it was also passed among the extra resources.
 */
package oracle.dbtools.common.config.db;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import oracle.dbtools.plugin.api.logging.Log;
import oracle.ucp.ConnectionLabelingCallback;
import oracle.ucp.jdbc.JDBCConnectionPoolStatistics;
import oracle.ucp.jdbc.PoolDataSource;

/**
 * A pool data source that hands every call on to another one; closing it closes the other
 * resources given with it.
 */
abstract class PoolDataSourceThunk implements PoolDataSource {

	/**
	 * Takes the other instance's log, delegate and resources array as they are, with the same
	 * array reference, so both instances close the same resources.
	 */
	protected PoolDataSourceThunk(PoolDataSourceThunk other) {
		this(other.log, other.delegate, other.alsoClose);
	}

	/**
	 * Because alsoClose is varargs, passing no resources gives an empty array, and close then does
	 * nothing; entries of any type are accepted, but only AutoCloseable ones are closed later.
	 */
	protected PoolDataSourceThunk(Log log, PoolDataSource delegate, Object... alsoClose) {
		this.log = log;
		this.delegate = delegate;
		this.alsoClose = alsoClose;
	}

	/**
	 * Closes the other resources (those that can be closed); a failure is logged.
	 */
	public void close() {
		// Resources are closed in the order given; a failure on one is logged and the loop goes
		// on, so later resources are still closed and close itself never throws.
		for (Object resource : alsoClose) {
			// Entries that are not AutoCloseable, null among them since instanceof is false for
			// null, are skipped without notice.
			if (resource instanceof AutoCloseable) {
				try {
					((AutoCloseable) resource).close();
				} catch (Exception e) {
					log.warning(e);
				}
			}
		}
	}

	/**
	 * This and the methods below pass straight through, so any SQLException from the delegate
	 * reaches the caller unchanged and no value is cached here.
	 */
	@Override
	public Connection getConnection() throws SQLException {
		return delegate.getConnection();
	}

	@Override
	public Connection getConnection(String user, String password) throws SQLException {
		return delegate.getConnection(user, password);
	}

	@Override
	public PrintWriter getLogWriter() throws SQLException {
		return delegate.getLogWriter();
	}

	@Override
	public void setLogWriter(PrintWriter out) throws SQLException {
		delegate.setLogWriter(out);
	}

	@Override
	public void setLoginTimeout(int seconds) throws SQLException {
		delegate.setLoginTimeout(seconds);
	}

	@Override
	public int getLoginTimeout() throws SQLException {
		return delegate.getLoginTimeout();
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		return delegate.getParentLogger();
	}

	/**
	 * Both wrapper queries ask the delegate, so the answer is the delegate's own and this
	 * wrapper's type is not taken into account.
	 */
	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		return delegate.unwrap(iface);
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return delegate.isWrapperFor(iface);
	}

	@Override
	public void setURL(String url) throws SQLException {
		delegate.setURL(url);
	}

	@Override
	public void setUser(String user) throws SQLException {
		delegate.setUser(user);
	}

	@Override
	public void setPassword(String password) throws SQLException {
		delegate.setPassword(password);
	}

	/**
	 * The pool name is stored only in the delegate; reading it back asks the delegate again.
	 */
	@Override
	public void setConnectionPoolName(String name) throws SQLException {
		delegate.setConnectionPoolName(name);
	}

	@Override
	public String getConnectionPoolName() {
		return delegate.getConnectionPoolName();
	}

	@Override
	public void setInitialPoolSize(int size) throws SQLException {
		delegate.setInitialPoolSize(size);
	}

	@Override
	public void setMinPoolSize(int size) throws SQLException {
		delegate.setMinPoolSize(size);
	}

	@Override
	public void setMaxPoolSize(int size) throws SQLException {
		delegate.setMaxPoolSize(size);
	}

	@Override
	public void setInactiveConnectionTimeout(int seconds) throws SQLException {
		delegate.setInactiveConnectionTimeout(seconds);
	}

	@Override
	public void setMaxConnectionReuseCount(int count) throws SQLException {
		delegate.setMaxConnectionReuseCount(count);
	}

	@Override
	public void setMaxStatements(int count) throws SQLException {
		delegate.setMaxStatements(count);
	}

	@Override
	public void setValidateConnectionOnBorrow(boolean validate) throws SQLException {
		delegate.setValidateConnectionOnBorrow(validate);
	}

	@Override
	public void setFastConnectionFailoverEnabled(boolean enabled) throws SQLException {
		delegate.setFastConnectionFailoverEnabled(enabled);
	}

	@Override
	public void setONSConfiguration(String configuration) throws SQLException {
		delegate.setONSConfiguration(configuration);
	}

	@Override
	public void registerConnectionLabelingCallback(ConnectionLabelingCallback callback) throws SQLException {
		delegate.registerConnectionLabelingCallback(callback);
	}

	@Override
	public void setConnectionProperty(String name, String value) throws SQLException {
		delegate.setConnectionProperty(name, value);
	}

	@Override
	public int getAvailableConnectionsCount() throws SQLException {
		return delegate.getAvailableConnectionsCount();
	}

	@Override
	public int getBorrowedConnectionsCount() throws SQLException {
		return delegate.getBorrowedConnectionsCount();
	}

	@Override
	public JDBCConnectionPoolStatistics getStatistics() {
		return delegate.getStatistics();
	}

	/**
	 * Held as given, in order; close() walks it and closes each AutoCloseable entry.
	 */
	private final Object[] alsoClose;

	private final PoolDataSource delegate;

	private final Log log;
}
