/*
 * Wraps a UCP PoolDataSource taken from PoolDataSourceFactory when a builder is made. Each setter
 * passes its value straight to that data source and returns the builder for chaining. build()
 * hands out the same data source, so setters called after build still change it. instance()
 * returns a shared provider, and builder() starts a new pool each time.
 */
package oracle.dbtools.common.ucp;

import java.sql.SQLException;

import javax.inject.Inject;

import oracle.dbtools.jdbc.DataSourceBuilder;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.ucp.ConnectionLabelingCallback;
import oracle.ucp.jdbc.PoolDataSource;
import oracle.ucp.jdbc.PoolDataSourceFactory;

/**
 * Makes connection pools.
 */
@Provides
public class UniversalConnectionPools {

    /**
     * Collects the settings of a pool; {@link #build()} makes the pool's data source.
     */
    public static final class Builder implements DataSourceBuilder<Builder> {

        /**
         * The factory call can throw SQLException, which is why builder() declares it.
         */
        private Builder() throws SQLException {
            pds = PoolDataSourceFactory.getPoolDataSource();
        }

        @Override
        public PoolDataSource build() {
            // No validation happens here. Each call returns the same data source, not a copy.
            return pds;
        }

        /**
         * Connections.callback supplies such a callback, which switches a connection to the schema
         * named by its requested label.
         */
        public Builder connectionLabelingCallback(final ConnectionLabelingCallback callback) throws SQLException {
            pds.registerConnectionLabelingCallback(callback);
            return this;
        }

        public Builder connectionPoolName(final String name) throws SQLException {
            pds.setConnectionPoolName(name);
            return this;
        }

        public Builder connectionProperty(final String name, final String value) throws SQLException {
            pds.setConnectionProperty(name, value);
            return this;
        }

        public Builder fastConnectionFailover(final boolean enabled) throws SQLException {
            pds.setFastConnectionFailoverEnabled(enabled);
            return this;
        }

        public Builder inactiveConnectionTimeout(final int seconds) throws SQLException {
            pds.setInactiveConnectionTimeout(seconds);
            return this;
        }

        public Builder initialPoolSize(final int size) throws SQLException {
            pds.setInitialPoolSize(size);
            return this;
        }

        public Builder maxConnectionReuseCount(final int count) throws SQLException {
            pds.setMaxConnectionReuseCount(count);
            return this;
        }

        public Builder maxPoolSize(final int size) throws SQLException {
            pds.setMaxPoolSize(size);
            return this;
        }

        public Builder maxStatements(final int count) throws SQLException {
            pds.setMaxStatements(count);
            return this;
        }

        public Builder minPoolSize(final int size) throws SQLException {
            pds.setMinPoolSize(size);
            return this;
        }

        public Builder onsConfiguration(final String configuration) throws SQLException {
            pds.setONSConfiguration(configuration);
            return this;
        }

        /**
         * password, url and user are the DataSourceBuilder methods; the other setters are specific
         * to this pool.
         */
        @Override
        public Builder password(final String password) throws SQLException {
            pds.setPassword(password);
            return this;
        }

        @Override
        public Builder url(final String url) throws SQLException {
            pds.setURL(url);
            return this;
        }

        @Override
        public Builder user(final String user) throws SQLException {
            pds.setUser(user);
            return this;
        }

        public Builder validateConnectionOnBorrow(final boolean validate) throws SQLException {
            pds.setValidateConnectionOnBorrow(validate);
            return this;
        }

        private final PoolDataSource pds;
    }

    @Inject
    public UniversalConnectionPools() {
    }

    /**
     * This shared instance holds no state, so it behaves like any instance made by injection.
     */
    public static UniversalConnectionPools instance() {
        return INSTANCE;
    }

    /**
     * Each call makes a fresh builder and so a separate data source.
     */
    public Builder builder() throws SQLException {
        return new Builder();
    }

    private static final UniversalConnectionPools INSTANCE = new UniversalConnectionPools();
}
