/*
 * Signals that no configuration exists for a data source identifier, carrying an empty
 * configuration and a translatable message that names the pool. Its CONFIGURATION_DOES_NOT_EXIST
 * error is the case that SchemaConnectionFactoryBase.inject turns into a null connection.
 */
package oracle.dbtools.common.jdbc;

import oracle.dbtools.common.DbCommonMessages;
import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.errors.ServiceUnavailableError;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.i18n.Translatable;

public class ConfigurationDoesNotExistException extends ConnectionPoolException {

	ConfigurationDoesNotExistException(DataSourceIdentifier id) {
		super(ServiceUnavailableError.CONFIGURATION_DOES_NOT_EXIST, id, msg(id));
	}

	@Override
	public Configuration conf() {
		return ConfigurationMap.empty();
	}

	@Override
	public ConnectionPoolException duplicate() {
		// Rebuilds a fresh instance from the same identifier, so the copy gets a newly computed
		// message.
		return new ConfigurationDoesNotExistException(super.id());
	}

	private static Translatable msg(DataSourceIdentifier id) {
		// The pool name comes from the identifier's pool type applied to its pool.
		String poolName = id.poolType().poolName(id.pool());
		return new TranslatableMessage(DbCommonMessages.class, "DOES_NOT_EXIST", "", poolName);
	}
	
	private static final long serialVersionUID = 7650172237859191079L;

}
