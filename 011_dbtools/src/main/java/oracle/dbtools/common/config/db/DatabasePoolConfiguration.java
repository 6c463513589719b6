package oracle.dbtools.common.config.db;

import java.time.Instant;
import java.util.Optional;

import oracle.dbtools.common.jdbc.HasConfiguration;
import oracle.dbtools.jdbc.DataSourceConfigurator;
import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * The configuration a pool was made from, with the data source it is for and when it was read.
 */
public final class DatabasePoolConfiguration implements Configuration, HasConfiguration {

	/**
	 * The creation time is part of the pool name, so each instance made from the same id and
	 * configuration gets its own name.
	 */
	DatabasePoolConfiguration(DataSourceIdentifier id, Configuration conf, Instant created) {
		this.id = id;
		this.conf = conf;
		this.created = created;
	}

	@Override
	public DatabasePoolConfiguration conf() {
		return this;
	}

	/**
	 * The configurator of data sources the configuration holds, if it is one.
	 */
	public Optional<DataSourceConfigurator> configurator() {
		// Empty whenever the wrapped configuration is not itself a configurator, for example the
		// service wrapper in DatabasePools.
		return conf instanceof DataSourceConfigurator ? Optional.of((DataSourceConfigurator) conf) : Optional.empty();
	}

	public Instant created() {
		return created;
	}

	@Override
	public String get(String name) {
		return conf.get(name);
	}

	@Override
	public String getPassword(String name) {
		return conf.getPassword(name);
	}

	@Override
	public DataSourceIdentifier id() {
		return id;
	}

	@Override
	public Iterable<String> propertyNames() {
		return conf.propertyNames();
	}

	/**
	 * The name of the pool in the pool manager: the data source and the time the configuration was
	 * read, so a pool made again from a changed configuration gets a new name.
	 */
	public String uniquePoolName() {
		// Id "hr|PLSQL" read at epoch millisecond 1000 gives "hr|PLSQL-1000". Two reads in the
		// same millisecond share a name.
		return id + "-" + created.toEpochMilli();
	}

	@Override
	public String toString() {
		return uniquePoolName();
	}

	private final Configuration conf;

	private final Instant created;

	private final DataSourceIdentifier id;
}
