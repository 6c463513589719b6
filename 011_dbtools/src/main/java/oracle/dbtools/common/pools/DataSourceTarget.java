package oracle.dbtools.common.pools;

import oracle.dbtools.common.config.db.SchemaConnectionFactory;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * A data source of a pool, looked up by its identifier each time it is used.
 */
public interface DataSourceTarget extends SchemaConnectionFactory {

	/**
	 * Narrows or changes the identifier of a target.
	 */
	interface Builder extends SchemaConnectionFactory.Builder {

		/**
		 * Each override narrows the return type, so chained calls stay on this Builder and build()
		 * yields a DataSourceTarget.
		 */
		@Override
		DataSourceTarget build();

		@Override
		Builder container(String container);

		@Override
		Builder pool(String pool);

		@Override
		Builder poolType(PoolType poolType);

		@Override
		Builder schema(String schema);

		@Override
		Builder schema(String schema, String password);

		@Override
		Builder schemaType(SchemaType schemaType);

		@Override
		Builder service(String service);
	}

	/**
	 * The configuration of the pool, or null when it cannot be had.
	 */
	Configuration conf();

	/**
	 * Whether the data source exists (valid or not).
	 */
	boolean isPresent();

	Log log();

	/**
	 * Returns this interface's Builder, so the changed identifier builds another DataSourceTarget.
	 */
	@Override
	Builder modify();

	/**
	 * The target of the database (PDB) named by a URL prefix, or null if there is none.
	 */
	ResolvedTarget resolve(String prefix);

	/**
	 * A target found for a URL prefix.
	 */
	default ResolvedTarget resolved(String prefix, DataSourceTarget target) {
		// The ResolvedTarget constructor is package-private, so implementations in other packages
		// create one through this method.
		return new ResolvedTarget(prefix, target);
	}

	/**
	 * Whether schemas of this data source can be found by their URL alias.
	 */
	boolean supportsSchemaResolution();
}
