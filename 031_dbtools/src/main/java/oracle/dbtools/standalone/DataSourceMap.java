/*
 * Exposes the pools of the default JDBC data source as a read-only map from pool name to a
 * DataSource whose only working call is getConnection(). The JDBCDataSources reference is a static
 * set by DataSourceMapInitializer when the servlet context starts; until then every lookup throws
 * IllegalStateException. Pool names come from the default data source's schemas() on each
 * getPoolNames call, and each such call replaces the cached name set that get consults first, so a
 * name already cached skips the schema query.
 */
package oracle.dbtools.standalone;

import com.google.common.collect.Sets;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.sql.DataSource;

import oracle.dbtools.plugin.api.jdbc.JDBCDataSource;
import oracle.dbtools.plugin.api.jdbc.JDBCDataSources;
import oracle.dbtools.plugin.api.jdbc.SchemaNotAvailableException;
import oracle.jdbc.OracleConnection;

/**
 * Map, keyed by pool name, of {@link DataSource}s for connecting to the pools of the default
 * {@link JDBCDataSource}.
 */
public class DataSourceMap extends AbstractMap<String, DataSource> {

    /**
     * Reference to the {@link JDBCDataSources} set at application context initialization.
     */
    private volatile static JDBCDataSources STANDALONE_DATASOURCES;

    /*
     * Singleton instance
     */
    private static DataSourceMap INSTANCE = new DataSourceMap();

    /**
     * Non-public constructor to prevent instantiation
     */
    private DataSourceMap() {
    }

    /**
     * Returns the single eagerly created instance; the data sources reference is static, while the
     * cached pool names live on this instance.
     */
    public static DataSourceMap getInstance() {
        return INSTANCE;
    }

    /**
     * Retrieves {@link DataSource} for the pool having {@code key}.
     */
    @Override
    public DataSource get(final Object key) {
        // getDataSources throws IllegalStateException instead of returning null when no data
        // sources have been set.
        final JDBCDataSources dataSources = getDataSources();
        if(dataSources == null){
            return null;
        }
        final JDBCDataSource dataSource = dataSources.defaultDataSource();
        if (dataSource == null) {
            return null;
        }

        // Keys are matched in upper case using the root locale, so get("apex") looks up "APEX"; a
        // key that is not a String throws ClassCastException.
        final String poolName = ((String)key).toUpperCase(Locale.ROOT);

        // A name in the last cached set avoids a schema query; otherwise getPoolNames lists the
        // schemas, refreshes the cache and is checked, and a name in neither gives null.
        if (!isCached(poolName) && !getPoolNames().contains(poolName)) {
            return null;
        }

        // A new wrapper is built on each call and opens nothing itself; each of its
        // getConnection() calls asks the default data source for a connection to this pool.
        return new DataSource() {

            @Override
            public PrintWriter getLogWriter() throws SQLException {
                // Only getConnection() works; logging, timeout, unwrap and username/password
                // methods throw UnsupportedOperationException.
                throw new UnsupportedOperationException();
            }

            @Override
            public int getLoginTimeout() throws SQLException {
                throw new UnsupportedOperationException();
            }

            @Override
            public Logger getParentLogger() throws SQLFeatureNotSupportedException {
                throw new UnsupportedOperationException();
            }

            @Override
            public void setLogWriter(final PrintWriter out) throws SQLException {
                throw new UnsupportedOperationException();
            }

            @Override
            public void setLoginTimeout(final int seconds) throws SQLException {
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean isWrapperFor(final Class<?> iface) throws SQLException {
                return false;
            }

            @Override
            public <T> T unwrap(final Class<T> iface) throws SQLException {
                throw new UnsupportedOperationException();
            }

            @Override
            public Connection getConnection() throws SQLException {
                // Can return null when the data source reports the schema as not available.
                return (Connection) DataSourceMap.this.getConnection(poolName);
            }

            @Override
            public Connection getConnection(final String username, final String password)
                throws SQLException {
                throw new UnsupportedOperationException();
            }

        };
    }

    /**
     * Iterates over pool names returning mappings of pool name to associated {@link DataSource}.
     *
     * @return an {@link Iterator} over pool names and their {@link DataSource}
     */
    private Iterator<Entry<String, DataSource>> entryIterator() {
        // The pool names are fetched once when the iterator is made; each next() then builds its
        // value through get(key).
        final Iterator<String> poolNames = getPoolNames().iterator();
        final Iterator<Entry<String, DataSource>> entries = new Iterator<Entry<String, DataSource>>() {

            @Override
            public boolean hasNext() {
                return poolNames.hasNext();
            }

            @Override
            public Entry<String, DataSource> next() {
                String key = poolNames.next();
                return new AbstractMap.SimpleImmutableEntry<String, DataSource>(key, get(key));
            }

        };
        return entries;
    }

    /**
     * @return a set of entries mapping pool names to {@link DataSource}s
     */
    @Override
    public Set<Entry<String, DataSource>> entrySet() {
        // Not a snapshot: size() and iterator() each query the pool names again and refresh the
        // cache.
        return new AbstractSet<Entry<String, DataSource>>() {

            @Override
            public Iterator<Entry<String, DataSource>> iterator() {
                return entryIterator();
            }

            @Override
            public int size() {
                return getPoolNames().size();
            }

        };
    }

    /**
     * @return set of pool names
     */
    @Override
    public Set<String> keySet() {
        // Like entrySet, every size() or iterator() call lists the schemas again.
        return new AbstractSet<String>() {

            @Override
            public Iterator<String> iterator() {
                return getPoolNames().iterator();
            }

            @Override
            public int size() {
                return getPoolNames().size();
            }

        };
    }

    /**
     * Returns a JDBC connection for the pool identified by {@code key}.
     *
     * @param key
     * @return {@link OracleConnection} for pool identified by {@code key}
     * @throws SQLException
     */
    private OracleConnection getConnection(final String key) throws SQLException {
        final JDBCDataSources dataSources = getDataSources();
        if(dataSources == null){
            return null;
        }
        final JDBCDataSource dataSource = dataSources.defaultDataSource();
        if (dataSource == null) {
            return null;
        }
        try {
            // The cast means a connection of any other type throws ClassCastException.
            return (OracleConnection) dataSource.connection(key);
        }
        catch (final SchemaNotAvailableException e) {
            // An unavailable schema yields null rather than an exception, which the wrapper's
            // getConnection() passes on.
            return null;
        }
    }

    /**
     * Returns the set of pool names
     *
     * @return set of pool names
     */
    private Set<String> getPoolNames() {
        final JDBCDataSources dataSources = getDataSources();
        try {
            // No default data source gives an empty set and leaves the previous cache as it was.
            final JDBCDataSource dataSource = dataSources.defaultDataSource();
            if (dataSource == null) {
                return Collections.emptySet();
            }

            final Iterable<String> poolNames = dataSource.schemas();
            // A new set is stored each time, so the cache is replaced whole rather than changed in
            // place and the lock only guards the reference.
            final Set<String> set = Sets.newHashSet(poolNames);
            setCache(set);
            return set;
        }
        catch (final SQLException e) {
            // SQLException from listing schemas becomes unchecked, so get, size and iteration
            // surface it as IllegalStateException.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Before the first getPoolNames call the cache is null and every name counts as uncached.
     */
    private synchronized boolean isCached(final String key) {
        return cachedNames != null && cachedNames.contains(key);
    }

    private synchronized void setCache(final Set<String> names) {
        cachedNames = names;
    }

    private Set<String> cachedNames;

    /**
     * @return singleton reference to standalone application's {@link JDBCDataSources}
     */
    private static JDBCDataSources getDataSources() {
        // Read once into a local so the null check and the return use the same value of the
        // volatile field.
        final JDBCDataSources dataSources = STANDALONE_DATASOURCES;
        if(dataSources == null){
            throw new IllegalStateException();
        }
        return dataSources;
    }

    /**
     * @param ds
     *            singleton reference to standalone application's {@link JDBCDataSources}
     */
    public static void setJDBCDataSources(final JDBCDataSources ds) {
        // Volatile so request threads see the reference written during context start-up.
        STANDALONE_DATASOURCES = ds;
    }

}
