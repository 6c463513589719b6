package oracle.dbtools.common.jdbc;

import oracle.dbtools.common.TranslatableExceptionBase;
import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.errors.ServiceUnavailableError;
import oracle.dbtools.common.errors.ServiceUnavailableTrait;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * A data source (pool) could not be used, for the reason given by {@link #error()}.
 */
public class ConnectionPoolException extends TranslatableExceptionBase implements ServiceUnavailableTrait {

	/**
	 * No cause.
	 */
	protected ConnectionPoolException(ServiceUnavailableError error, DataSourceIdentifier id, Translatable message) {
		this(error, id, message, null);
	}

	protected ConnectionPoolException(ServiceUnavailableError error, DataSourceIdentifier id, Translatable message,
			Throwable cause) {
		super(message, cause);
		this.error = error;
		this.id = id;
	}

	/**
	 * The configuration of the pool, where known.
	 */
	public Configuration conf() {
		// Null here. The exceptions made by ConnectionPoolExceptions.from return the configuration
		// they were given.
		return null;
	}

	/**
	 * A new exception like this one, to throw again from another thread.
	 */
	public ConnectionPoolException duplicate() {
		// The copy gets a new stack trace from the calling thread. It is a plain
		// ConnectionPoolException, so its conf() is null.
		return new ConnectionPoolException(error, id, getTranslatableMessage(), getCause());
	}

	@Override
	public ServiceUnavailableError error() {
		return error;
	}

	public DataSourceIdentifier id() {
		return id;
	}

	private final ServiceUnavailableError error;

	private final DataSourceIdentifier id;

	private static final long serialVersionUID = 1L;
}
