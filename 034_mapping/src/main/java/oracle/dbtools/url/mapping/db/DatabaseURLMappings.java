package oracle.dbtools.url.mapping.db;

import oracle.dbtools.common.pools.DataSourceTargets;
import oracle.dbtools.url.mapping.RequestMappers;

/**
 * Creates {@link DatabaseURLMapping}s and gives access to what they are made from.
 */
public interface DatabaseURLMappings {

	/**
	 * Each call starts a separate builder, so one mapping's settings never carry over into the
	 * next.
	 */
	DatabaseURLMapping.Builder builder();

	DataSourceTargets dataSources();

	RequestMappers requestMappers();

}
