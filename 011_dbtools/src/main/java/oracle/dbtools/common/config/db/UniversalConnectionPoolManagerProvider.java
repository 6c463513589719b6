/*
 * Exposes UCP's connection pool manager as an injectable UniversalConnectionPoolManager. The
 * constructor looks the manager up once, and every method forwards its arguments and results to it
 * unchanged. If the lookup throws, the error is logged as severe and construction still completes.
 * The manager field is then null, and any later call through this wrapper throws
 * NullPointerException.
 */
package oracle.dbtools.common.config.db;

import java.util.Properties;
import java.util.logging.Level;

import javax.inject.Inject;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.ucp.UniversalConnectionPool;
import oracle.ucp.UniversalConnectionPoolAdapter;
import oracle.ucp.UniversalConnectionPoolException;
import oracle.ucp.admin.UniversalConnectionPoolManager;
import oracle.ucp.admin.UniversalConnectionPoolManagerImpl;

@Provides
public class UniversalConnectionPoolManagerProvider implements UniversalConnectionPoolManager {
	
	@Inject
	public UniversalConnectionPoolManagerProvider(Log log) {
		// Declared outside the try so that the final field is assigned exactly once on both the
		// success path and the failure path.
		UniversalConnectionPoolManager poolManager = null;
		try {
			// Obtains UCP's manager through its static accessor, so pools created through any
			// instance of this class end up in the same manager.
			poolManager = UniversalConnectionPoolManagerImpl.getUniversalConnectionPoolManager();
		} catch (UniversalConnectionPoolException e) {
			log.severe(e);
		}			
		this.poolManager = poolManager;
	}
	
	/**
	 * Takes an adapter whose pool is registered under that pool's name; the lifecycle methods
	 * below then address it by that name.
	 */
	public void createConnectionPool(UniversalConnectionPoolAdapter adapter) throws UniversalConnectionPoolException {
		poolManager.createConnectionPool(adapter);
	}

	public void destroyConnectionPool(String name) throws UniversalConnectionPoolException {
		poolManager.destroyConnectionPool(name);
	}

	/**
	 * No checks or caching happen here; lookup of a name, including an unknown one, is left
	 * entirely to UCP.
	 */
	public UniversalConnectionPool getConnectionPool(String name) throws UniversalConnectionPoolException {
		return poolManager.getConnectionPool(name);
	}

	public String[] getConnectionPoolNames() throws UniversalConnectionPoolException {
		return poolManager.getConnectionPoolNames();
	}

	public Level getLogLevel() {
		return poolManager.getLogLevel();
	}

	public int getMetricUpdateInterval() {
		return poolManager.getMetricUpdateInterval();
	}

	public boolean isJmxEnabled() {
		return poolManager.isJmxEnabled();
	}

	/**
	 * Purge, recycle and refresh each act on one named pool and differ only in which UCP operation
	 * is invoked.
	 */
	public void purgeConnectionPool(String name) throws UniversalConnectionPoolException {
		poolManager.purgeConnectionPool(name);
	}

	public void reconfigureConnectionPool(String name, Properties properties)
			throws UniversalConnectionPoolException {
		poolManager.reconfigureConnectionPool(name, properties);
	}

	public void recycleConnectionPool(String name) throws UniversalConnectionPoolException {
		poolManager.recycleConnectionPool(name);
	}

	public void refreshConnectionPool(String name) throws UniversalConnectionPoolException {
		poolManager.refreshConnectionPool(name);
	}

	/**
	 * Registers an already built pool object directly, as an alternative to createConnectionPool
	 * with an adapter.
	 */
	public void setConnectionPool(UniversalConnectionPool pool) throws UniversalConnectionPoolException {
		poolManager.setConnectionPool(pool);
	}

	public void setJmxEnabled(boolean enabled) throws UniversalConnectionPoolException {
		poolManager.setJmxEnabled(enabled);
	}

	/**
	 * Along with the getters, this is one of the few methods that declares no checked exception,
	 * matching the interface it implements.
	 */
	public void setLogLevel(Level level) {
		poolManager.setLogLevel(level);	
	}

	public void setMetricUpdateInterval(int interval) throws UniversalConnectionPoolException {
		poolManager.setMetricUpdateInterval(interval);
	}

	public void startConnectionPool(String name) throws UniversalConnectionPoolException {
		poolManager.startConnectionPool(name);
	}

	/**
	 * Metrics collection is started and stopped per pool, separately from starting and stopping
	 * the pool itself.
	 */
	public void startMetricsCollection(String name) throws UniversalConnectionPoolException {
		poolManager.startMetricsCollection(name);
	}

	public void stopConnectionPool(String name) throws UniversalConnectionPoolException {
		poolManager.stopConnectionPool(name);
	}

	public void stopMetricsCollection(String name) throws UniversalConnectionPoolException {
		poolManager.stopMetricsCollection(name);
	}
	
	/**
	 * Null when the manager lookup failed in the constructor.
	 */
	private final UniversalConnectionPoolManager poolManager;
}
