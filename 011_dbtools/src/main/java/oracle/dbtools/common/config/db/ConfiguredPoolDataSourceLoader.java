/*
 * Resolves a pool configuration and then builds a data source from it through the subclass's
 * abstract load. The configuration comes either from a DataSourceIdentifier or from a
 * HasConfiguration that carries an id and a configuration. Both lookup overloads go through the
 * one DatabasePoolConfigurations given at construction; the Clock constructor creates that from
 * the clock.
 */
package oracle.dbtools.common.config.db;

import java.time.Clock;

import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.common.jdbc.ConnectionPoolExceptions;
import oracle.dbtools.common.jdbc.HasConfiguration;
import oracle.dbtools.plugin.api.conf.Configuration;

public abstract class ConfiguredPoolDataSourceLoader<T extends ConfiguredPoolDataSource> {

	private final DatabasePoolConfigurations confs;

	protected ConfiguredPoolDataSourceLoader(Clock clock) {
		this(new DatabasePoolConfigurations(clock));
	}

	protected ConfiguredPoolDataSourceLoader(DatabasePoolConfigurations confs) {
		this.confs = confs;
	}

	public abstract T load(DatabasePoolConfiguration conf) throws ConnectionPoolException;

	public T load(DataSourceIdentifier id) throws ConnectionPoolException {
		// The second constructor accepts any confs value, so a null one is caught here with
		// IllegalStateException before the lookup.
		if (confs == null) {
			throw new IllegalStateException();
		}
		DatabasePoolConfiguration conf = confs.from(id);
		return load(conf);
	}

	public T load(HasConfiguration hasConfiguration) throws ConnectionPoolException {
		DataSourceIdentifier id = hasConfiguration.id();
		Configuration conf = hasConfiguration.conf();
		// When there is no configuration, the failure names the id, and no lookup or load is
		// attempted.
		if (conf == null) {
			throw ConnectionPoolExceptions.configurationDoesNotExist(id);
		}
		DatabasePoolConfiguration poolConf = confs.from(hasConfiguration);
		return load(poolConf);
	}
}
