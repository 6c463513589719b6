/*
 * Holds one lazily started pool per pool name, pool type and database service, serving as the
 * application's data source provider. A request is reduced to that key; the MaybeValidCache then
 * either returns the stored outcome or runs load. load finds the pool's configuration, overrides
 * its service name if one was asked for, stamps it through DatabasePoolConfigurations, and has the
 * loader build a ConfiguredPoolDataSource. Successful and failed starts are both kept as
 * MaybeValid values, and close shuts the valid ones before closing the cache.
 */
package oracle.dbtools.common.config.db;

import java.sql.SQLException;
import java.time.Clock;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import oracle.dbtools.common.config.Configurations;
import oracle.dbtools.common.functions.MaybeValid;
import oracle.dbtools.common.functions.MaybeValidCache;
import oracle.dbtools.common.jdbc.ConfigurationDoesNotExistException;
import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.common.jdbc.ConnectionPoolExceptions;
import oracle.dbtools.common.jdbc.HasConfiguration;
import oracle.dbtools.common.jdbc.provider.DataSourceProvider;
import oracle.dbtools.common.pools.ConnectionDescriptor;
import oracle.dbtools.common.pools.legacy.ConfigurationFiles;
import oracle.dbtools.common.wallet.ServiceCredentials;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.ucp.UniversalConnectionPool;
import oracle.ucp.jdbc.PoolDataSource;

/**
 * The started pools, one for each pool (and database service) named in the configurations; a
 * pool is started when first asked for, and a pool that failed to start is retried later.
 */
@ApplicationScoped
@Provides({ DatabasePools.class, DataSourceProvider.class, AutoCloseable.class })
public class DatabasePools implements DataSourceProvider, AutoCloseable {

	@Inject
	public DatabasePools(Configurations configurations, ConfiguredPoolDataSourceImplLoader loader) {
		this.configurations = configurations;
		this.loader = loader;
		this.confs = new DatabasePoolConfigurations(CLOCK);
		// A ConfigurationDoesNotExistException thrown by load is marked to the cache as the pool
		// not being present, as distinct from a pool that exists but failed to start.
		this.pools = MaybeValidCache.builder(CLOCK).notPresentIndicatedBy(ConfigurationDoesNotExistException.class).build();
	}

	/**
	 * The pools started so far (valid or not), by data source.
	 */
	public Set<Map.Entry<DataSourceIdentifier, MaybeValid<DatabasePool>>> cached() {
		return pools.cached();
	}

	/**
	 * The pool of the data source if it was started, else null.
	 */
	public MaybeValid<DatabasePool> cached(DataSourceIdentifier id) {
		return pools.getIfPresent(key(id));
	}

	@Override
	public void close() {
		for (Map.Entry<DataSourceIdentifier, MaybeValid<DatabasePool>> pool : pools.cached()) {
			if (pool.getValue().isValid()) {
				((ConfiguredPoolDataSource) pool.getValue().get().dataSource()).close();
			}
		}
		pools.close();
	}

	@Override
	public DatabasePool dataSource(DataSourceIdentifier id) throws SQLException {
		MaybeValid<DatabasePool> pool = load(key(id));
		if (!pool.isValid()) {
			Throwable error = pool.error();
			if (error instanceof ConnectionPoolException) {
				// A cached ConnectionPoolException is rethrown through duplicate() rather than as
				// the cached instance. Any other error is wrapped by ConnectionPoolExceptions with
				// the requested identifier.
				throw ((ConnectionPoolException) error).duplicate();
			}
			throw ConnectionPoolExceptions.from(id, null, error);
		}
		return pool.get();
	}

	@Override
	public MaybeValid<DataSourceIdentifier> validity(DataSourceIdentifier id) {
		// The pool itself is dropped; only whether it started, and its error if not, is reported
		// under the caller's full identifier.
		return load(key(id)).transform(pool -> id);
	}

	/**
	 * The pool serving a data source: that of its pool and service (schemas and containers are
	 * reached through the pool's connections).
	 */
	private static DataSourceIdentifier key(DataSourceIdentifier id) {
		// Example: hr|PLSQL@sales#pdb1~scott maps to hr|PLSQL@sales, so every schema and container
		// of one pool and service shares one started pool.
		return DataSourceIdentifier.builder(id.pool()).poolType(id.poolType()).service(id.service()).build();
	}

	private MaybeValid<DatabasePool> load(DataSourceIdentifier key) {
		return pools.get(key, () -> {
			// The configuration name comes from the pool type and pool name. The pool folder is
			// searched before the legacy files, and absence from both ends the load with a
			// configuration-does-not-exist error.
			String name = key.poolType().poolName(key.pool());
			// a pool of the legacy configuration folder (conf/NAME.xml) when no pool folder names it
			Configurations legacy = ConfigurationFiles.instance();
			Configuration poolConf = configurations.exists(name) ? configurations.get(name)
					: legacy.exists(name) ? legacy.get(name) : null;
			if (poolConf == null) {
				throw ConnectionPoolExceptions.configurationDoesNotExist(key);
			}
			// A requested service replaces only db.servicename, which DatabaseURL.from reads. The
			// pool therefore connects to that service while every other setting comes from the
			// pool's configuration.
			Configuration conf = key.service() == null ? poolConf : new ServiceConfiguration(poolConf, key.service());
			// confs.from records this configuration as the key's latest, stamped with the current
			// time, which DatabasePoolConfiguration uses in the pool's unique name.
			ConfiguredPoolDataSource pds = loader.load(confs.from(new HasConfiguration() {
				@Override
				public Configuration conf() {
					return conf;
				}

				@Override
				public DataSourceIdentifier id() {
					return key;
				}
			}));
			return new Pool(pds);
		});
	}

	/**
	 * The configuration of a pool, for one service of its database.
	 */
	private static final class ServiceConfiguration implements Configuration {

		ServiceConfiguration(Configuration conf, String service) {
			this.conf = conf;
			this.service = service;
		}

		@Override
		public String get(String name) {
			return "db.servicename".equals(name) ? service : conf.get(name);
		}

		@Override
		public String getPassword(String name) {
			return conf.getPassword(name);
		}

		@Override
		public Iterable<String> propertyNames() {
			return conf.propertyNames();
		}

		private final Configuration conf;

		private final String service;
	}

	/**
	 * A started pool.
	 */
	private static final class Pool implements DatabasePool {

		Pool(ConfiguredPoolDataSource pds) {
			this.pds = pds;
		}

		@Override
		public Configuration conf() {
			return pds.conf();
		}

		@Override
		public ServiceCredentials credentials() {
			return pds.credentials();
		}

		@Override
		public PoolDataSource dataSource() {
			return pds;
		}

		@Override
		public ConnectionDescriptor descriptor() {
			return pds.descriptor();
		}

		@Override
		public DataSourceIdentifier id() {
			return pds.id();
		}

		@Override
		public UniversalConnectionPool universalConnectionPool() {
			return pds.universalConnectionPool();
		}

		private final ConfiguredPoolDataSource pds;
	}

	private static final Clock CLOCK = Clock.systemUTC();

	private final DatabasePoolConfigurations confs;

	private final Configurations configurations;

	private final ConfiguredPoolDataSourceImplLoader loader;

	private final MaybeValidCache<DataSourceIdentifier, DatabasePool> pools;
}
