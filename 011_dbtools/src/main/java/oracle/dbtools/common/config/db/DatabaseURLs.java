package oracle.dbtools.common.config.db;

import javax.inject.Inject;

import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Makes the JDBC URLs of databases.
 */
@Provides
public class DatabaseURLs {

	@Inject
	public DatabaseURLs() {
	}

	public DatabaseURL.Builder builder() {
		return new DatabaseURL.Builder();
	}

	/**
	 * The URL named by the connection settings of a configuration.
	 */
	public String getURL(Configuration conf) {
		// Gives only the URL; the factory type is dropped.
		return DatabaseURL.from(conf).url();
	}
}
