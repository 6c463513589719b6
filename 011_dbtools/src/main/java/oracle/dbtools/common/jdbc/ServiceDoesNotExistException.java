/*
 * Exception for a pool whose service does not exist, carrying a translatable message built from
 * the pool identifier and the configuration in effect.
 */
package oracle.dbtools.common.jdbc;

import oracle.dbtools.common.DbCommonMessages;
import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.errors.ServiceUnavailableError;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.i18n.Translatable;

public class ServiceDoesNotExistException extends ConnectionPoolException implements HasConfiguration {

	ServiceDoesNotExistException(DataSourceIdentifier id, Throwable cause, Configuration conf) {
		super(ServiceUnavailableError.SERVICE_DOES_NOT_EXIST, id, msg(id), cause);
		this.conf = conf;
	}

	@Override
	public Configuration conf() {
		return conf;
	}

	@Override
	public ConnectionPoolException duplicate() {
		// The copy keeps the identifier, cause and configuration, so a caller can throw a fresh
		// instance instead of sharing this one.
		return new ServiceDoesNotExistException(id(), getCause(), conf);
	}

	private static Translatable msg(DataSourceIdentifier id) {
		// The pool identifier's string form fills the message's single argument.
		return new TranslatableMessage(DbCommonMessages.class, "SERVICE_DOES_NOT_EXIST", "",
				new Object[] { id.poolIdentifier().toString() });
	}

	private final Configuration conf;

	private static final long serialVersionUID = 3188586251666942051L;
}
