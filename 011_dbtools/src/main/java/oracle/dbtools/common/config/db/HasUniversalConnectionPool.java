package oracle.dbtools.common.config.db;

import oracle.ucp.UniversalConnectionPool;

/**
 * Something backed by a connection pool.
 */
public interface HasUniversalConnectionPool {

	/**
	 * The connection pool that backs this.
	 */
	UniversalConnectionPool universalConnectionPool();
}
