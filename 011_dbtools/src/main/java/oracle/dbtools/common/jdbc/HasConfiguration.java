package oracle.dbtools.common.jdbc;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * Something that knows the configuration of the data source it names.
 */
public interface HasConfiguration {

	/**
	 * The configuration of the data source named by id().
	 */
	Configuration conf();

	DataSourceIdentifier id();
}
