package oracle.dbtools.common.config.db;

import java.time.Clock;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.dbtools.common.jdbc.ConnectionPoolExceptions;
import oracle.dbtools.common.jdbc.HasConfiguration;

/**
 * Makes the configurations of pools, and remembers the latest one of each data source.
 */
public class DatabasePoolConfigurations {

	public DatabasePoolConfigurations(Clock clock) {
		this.clock = clock;
	}

	/**
	 * The latest configuration made for the data source.
	 *
	 * @throws oracle.dbtools.common.jdbc.ConnectionPoolException when there is none
	 */
	public DatabasePoolConfiguration from(DataSourceIdentifier id) {
		// Only configurations made by from(HasConfiguration) are found. The lookup uses identifier
		// equality, so the password is ignored.
		DatabasePoolConfiguration conf = latest.get(id);
		if (conf == null) {
			throw ConnectionPoolExceptions.configurationDoesNotExist(id);
		}
		return conf;
	}

	/**
	 * A new configuration of the holder's data source, read now.
	 */
	public DatabasePoolConfiguration from(HasConfiguration hasConfiguration) {
		DatabasePoolConfiguration conf = new DatabasePoolConfiguration(hasConfiguration.id(), hasConfiguration.conf(),
				clock.instant());
		// Replaces any earlier entry for the id; when calls race, the last put wins.
		latest.put(conf.id(), conf);
		return conf;
	}

	private final Clock clock;

	private final Map<DataSourceIdentifier, DatabasePoolConfiguration> latest = new ConcurrentHashMap<>();
}
