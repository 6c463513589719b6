/*
 * Wraps a pool data source in a dynamic proxy that logs each borrowed connection and wraps that
 * connection in a second proxy that logs its return. One borrowed counter is shared by every pool
 * this tracker wraps.
 */
package oracle.dbtools.common.config.db;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.ucp.jdbc.PoolDataSource;

/**
 * Tracks the connections borrowed from pools ({@code debug.trackResources}): logs each borrow and
 * return with the number still borrowed.
 */
@Provides
public class JDBCResourceTracker {

	@Inject
	public JDBCResourceTracker(Log log) {
		this.log = log;
	}

	/**
	 * The pool data source, its borrowed connections tracked.
	 */
	public PoolDataSource track(PoolDataSource pds) {
		return (PoolDataSource) Proxy.newProxyInstance(PoolDataSource.class.getClassLoader(),
				new Class<?>[] { PoolDataSource.class }, (proxy, method, args) -> {
					Object result = invoke(pds, method, args);
					// Only a Connection returned by a method named getConnection counts as a
					// borrow; every other call passes through unchanged.
					if (result instanceof Connection && "getConnection".equals(method.getName())) {
						log.fine("Borrowed connection from " + pds.getConnectionPoolName() + ", borrowed: "
								+ borrowed.incrementAndGet());
						return track((Connection) result);
					}
					return result;
				});
	}

	private Connection track(Connection conn) {
		return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(),
				new Class<?>[] { Connection.class }, (proxy, method, args) -> {
					// Closing a connection that is already closed does not lower the count, so a
					// double close is not counted twice.
					if ("close".equals(method.getName()) && !conn.isClosed()) {
						log.fine("Returned connection, borrowed: " + borrowed.decrementAndGet());
					}
					return invoke(conn, method, args);
				});
	}

	private static Object invoke(Object target, java.lang.reflect.Method method, Object[] args) throws Throwable {
		try {
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			// Unwrapping means callers see the target's own exceptions, such as SQLException,
			// instead of the reflection wrapper.
			throw e.getCause();
		}
	}

	private final AtomicInteger borrowed = new AtomicInteger();

	private final Log log;
}
