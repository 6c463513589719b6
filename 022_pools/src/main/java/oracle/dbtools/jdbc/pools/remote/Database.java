package oracle.dbtools.jdbc.pools.remote;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Represents the <tt>database</tt> field in a remote mapping result.
 */
class Database {
	/**
	 * RemotePoolLocator dereferences this pool, so it must be present.
	 */
	@JsonProperty
	Pool pool;
	@JsonProperty
	String container;
	@JsonProperty
	String schema;
}
