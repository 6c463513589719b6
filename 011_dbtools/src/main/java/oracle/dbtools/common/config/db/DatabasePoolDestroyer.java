/*
 * Closes a named connection pool in the background, first giving its borrowed connections up to a
 * graceful timeout to come back. destroyPoolTask only captures the name and timeout; each submit
 * starts a separate daemon thread that polls the pool manager and then destroys the pool.
 */
package oracle.dbtools.common.config.db;

import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.ucp.UniversalConnectionPool;
import oracle.ucp.UniversalConnectionPoolException;
import oracle.ucp.admin.UniversalConnectionPoolManager;

/**
 * Closes pools that are no longer used: a pool is destroyed once none of its connections is
 * borrowed, or when its graceful timeout has passed.
 */
@Provides
public class DatabasePoolDestroyer {

	@Inject
	public DatabasePoolDestroyer(Log log, UniversalConnectionPoolManager manager) {
		this.log = log;
		this.manager = manager;
	}

	public DatabasePoolDestroyTask destroyPoolTask(String uniquePoolName, TimeDuration gracefulTimeout) {
		return () -> {
			Thread thread = new Thread(() -> destroy(uniquePoolName, gracefulTimeout), "destroy " + uniquePoolName);
			thread.setDaemon(true);
			thread.start();
		};
	}

	private void destroy(String name, TimeDuration gracefulTimeout) {
		// Example: a 10 second timeout allows about twenty 500 ms polls before the pool is
		// destroyed, even with connections still borrowed.
		long deadline = System.currentTimeMillis() + gracefulTimeout.convertTo(TimeUnit.MILLISECONDS);
		try {
			UniversalConnectionPool pool = manager.getConnectionPool(name);
			while (pool.getStatistics().getBorrowedConnectionsCount() > 0 && System.currentTimeMillis() < deadline) {
				Thread.sleep(POLL_MILLIS);
			}
			manager.destroyConnectionPool(name);
			log.fine("Destroyed pool: " + name);
		} catch (UniversalConnectionPoolException e) {
			log.warning(e);
		} catch (InterruptedException e) {
			// The interrupt flag is restored and the pool is left as it is.
			Thread.currentThread().interrupt();
		}
	}

	private final Log log;

	private final UniversalConnectionPoolManager manager;

	private static final long POLL_MILLIS = 500;
}
