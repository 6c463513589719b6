package oracle.dbtools.common.config.db;

import oracle.dbtools.common.jdbc.HasConfiguration;
import oracle.ucp.jdbc.PoolDataSource;

/**
 * A started pool of a data source: its configuration, what it is connected to, and its
 * connections.
 */
public interface DatabasePool extends HasConfiguration, HasConnectionDescriptor, HasUniversalConnectionPool {

	/**
	 * The pool's data source, which connections are borrowed from.
	 */
	PoolDataSource dataSource();
}
