/* Stand-in for the maker's connection pool manager implementation: a small working registry of the process's pools. */
package oracle.ucp.admin;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import oracle.ucp.UniversalConnectionPool;
import oracle.ucp.UniversalConnectionPoolAdapter;
import oracle.ucp.UniversalConnectionPoolException;

public final class UniversalConnectionPoolManagerImpl implements UniversalConnectionPoolManager {

    private UniversalConnectionPoolManagerImpl() {
    }

    public static UniversalConnectionPoolManager getUniversalConnectionPoolManager()
            throws UniversalConnectionPoolException {
        return INSTANCE;
    }

    @Override
    public void createConnectionPool(final UniversalConnectionPoolAdapter adapter)
            throws UniversalConnectionPoolException {
        setConnectionPool(adapter.createUniversalConnectionPool());
    }

    @Override
    public void destroyConnectionPool(final String name) throws UniversalConnectionPoolException {
        final UniversalConnectionPool pool = pools.remove(name);
        if (pool != null) {
            pool.stop();
        }
    }

    @Override
    public UniversalConnectionPool getConnectionPool(final String name) throws UniversalConnectionPoolException {
        final UniversalConnectionPool pool = name == null ? null : pools.get(name);
        if (pool == null) {
            throw new UniversalConnectionPoolException("No connection pool named " + name);
        }
        return pool;
    }

    @Override
    public String[] getConnectionPoolNames() {
        return pools.keySet().toArray(new String[0]);
    }

    @Override
    public Level getLogLevel() {
        return logLevel;
    }

    @Override
    public int getMetricUpdateInterval() {
        return metricUpdateInterval;
    }

    @Override
    public boolean isJmxEnabled() {
        // This is always false here, since setJmxEnabled is ignored, whereas the real manager
        // reports the setting it was given.
        return false;
    }

    @Override
    public void purgeConnectionPool(final String name) throws UniversalConnectionPoolException {
        getConnectionPool(name).purge();
    }

    /**
     * The stand-in pools take their settings from their data source only.
     */
    @Override
    public void reconfigureConnectionPool(final String name, final Properties properties)
            throws UniversalConnectionPoolException {
        // The properties are never applied here. Only an unknown name fails.
        getConnectionPool(name);
    }

    @Override
    public void recycleConnectionPool(final String name) throws UniversalConnectionPoolException {
        // Recycling and refreshing only close the idle connections here, just as purging does,
        // while the real manager treats these three operations differently.
        getConnectionPool(name).purge();
    }

    @Override
    public void refreshConnectionPool(final String name) throws UniversalConnectionPoolException {
        getConnectionPool(name).purge();
    }

    @Override
    public void setConnectionPool(final UniversalConnectionPool pool) throws UniversalConnectionPoolException {
        if (pools.putIfAbsent(pool.getName(), pool) != null) {
            throw new UniversalConnectionPoolException("A connection pool named " + pool.getName() + " exists");
        }
    }

    @Override
    public void setJmxEnabled(final boolean enabled) {
        // there is no JMX support
    }

    @Override
    public void setLogLevel(final Level level) {
        this.logLevel = level;
    }

    @Override
    public void setMetricUpdateInterval(final int interval) {
        this.metricUpdateInterval = interval;
    }

    @Override
    public void startConnectionPool(final String name) throws UniversalConnectionPoolException {
        getConnectionPool(name).start();
    }

    @Override
    public void startMetricsCollection(final String name) throws UniversalConnectionPoolException {
        // No metrics are collected in this stub, so starting and stopping collection only check
        // that the name is known.
        getConnectionPool(name);
    }

    @Override
    public void stopConnectionPool(final String name) throws UniversalConnectionPoolException {
        getConnectionPool(name).stop();
    }

    @Override
    public void stopMetricsCollection(final String name) throws UniversalConnectionPoolException {
        getConnectionPool(name);
    }

    private static final UniversalConnectionPoolManagerImpl INSTANCE = new UniversalConnectionPoolManagerImpl();

    private volatile Level logLevel = Level.INFO;
    private volatile int metricUpdateInterval;
    private final Map<String, UniversalConnectionPool> pools = new ConcurrentHashMap<>();
}
