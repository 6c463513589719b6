/*
 * Turns failures of a pool into ConnectionPoolException values. A missing configuration gets its
 * own exception type. Any other throwable is classified by the vendor error code of the first
 * SQLException in its cause chain.
 */
package oracle.dbtools.common.jdbc;

import java.sql.SQLException;

import oracle.dbtools.common.DbCommonMessages;
import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.errors.ServiceUnavailableError;
import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * Makes the {@link ConnectionPoolException} for a failure of a pool.
 */
public final class ConnectionPoolExceptions {

	private ConnectionPoolExceptions() {
	}

	public static ConnectionPoolException configurationDoesNotExist(DataSourceIdentifier id) {
		return new ConfigurationDoesNotExistException(id);
	}

	/**
	 * The exception for a failure of the pool, its reason taken from the database error code of
	 * the first SQL exception among the causes.
	 */
	public static ConnectionPoolException from(DataSourceIdentifier id, Configuration conf, Throwable t) {
		// An exception that already is a ConnectionPoolException is returned as it is, so wrapping
		// it again keeps its first classification.
		if (t instanceof ConnectionPoolException) {
			return (ConnectionPoolException) t;
		}
		ServiceUnavailableError error = ServiceUnavailableError.UNEXPECTED_POOL_ERROR;
		// Only the first SQLException found while walking t and its causes decides the error. For
		// example, a RuntimeException caused by an SQLException with code 1017 yields
		// INVALID_CREDENTIALS, while an unmapped code, or no SQLException at all, keeps
		// UNEXPECTED_POOL_ERROR.
		for (Throwable c = t; c != null; c = c.getCause()) {
			if (c instanceof SQLException) {
				error = error(((SQLException) c).getErrorCode(), error);
				break;
			}
		}
		// Code 12514 gets its own subclass instead of the generic one below.
		if (error == ServiceUnavailableError.SERVICE_DOES_NOT_EXIST) {
			return new ServiceDoesNotExistException(id, t, conf);
		}
		// A null id yields an empty pool name in the message rather than a NullPointerException.
		String pool = id == null ? "" : id.toString();
		// This anonymous subclass reports the configuration passed in, whereas the base conf()
		// returns null.
		return new ConnectionPoolException(error, id, DbCommonMessages.from(error.name(), pool), t) {
			@Override
			public Configuration conf() {
				return conf;
			}

			private static final long serialVersionUID = 1L;
		};
	}

	private static ServiceUnavailableError error(int code, ServiceUnavailableError otherwise) {
		switch (code) {
		case 18:
			return ServiceUnavailableError.MAX_SESSIONS_EXCEEDED;
		case 1017:
			return ServiceUnavailableError.INVALID_CREDENTIALS;
		case 1005:
			return ServiceUnavailableError.MISSING_PASSWORD;
		case 28000:
			return ServiceUnavailableError.ACCOUNT_LOCKED;
		case 28001:
			return ServiceUnavailableError.PASSWORD_EXPIRED;
		case 12514:
			return ServiceUnavailableError.SERVICE_DOES_NOT_EXIST;
		default:
			return otherwise;
		}
	}
}
