package oracle.dbtools.common.config.db;

import oracle.dbtools.common.pools.ConnectionDescriptor;
import oracle.dbtools.common.wallet.ServiceCredentials;

/**
 * Something connected to a database: what the database is and the credentials used for it.
 */
public interface HasConnectionDescriptor {

	/**
	 * The credentials connections to the database are opened with.
	 */
	ServiceCredentials credentials();

	ConnectionDescriptor descriptor();
}
