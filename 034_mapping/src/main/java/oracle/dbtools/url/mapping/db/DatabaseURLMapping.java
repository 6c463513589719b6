package oracle.dbtools.url.mapping.db;

import javax.servlet.ServletRequest;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.pools.DataSourceTarget;
import oracle.dbtools.url.mapping.RequestMapper;
import oracle.dbtools.url.mapping.URLMapping;
import oracle.dbtools.url.mapping.db.targets.SchemaTarget;

/**
 * 
 * Database oriented extension of URLMapping.
 * 
 *
 */
public interface DatabaseURLMapping extends URLMapping {
	/**
	 * 
	 * @param prefix prefix to restrict for
	 * @return a child mapping or null
	 */
	public abstract DatabaseURLMapping child(String prefix);
	
	/**
	 * Returns a DatabaseURLMapping that represents the default target. 
	 * @return a resolve mapping or null
	 */
	public abstract DatabaseURLMapping resolveSchemaType() ;
	/**
	 * Returns the identifier of the target.
	 */
	public default DataSourceIdentifier id() {
		// Fails if target() returns null.
		return target().id();
	}

	@Override
	public DatabaseURLMapping.Builder modify();

	/**
	 * The default returns this mapping unchanged; implementations may narrow it per request.
	 */
	public default DatabaseURLMapping normalize(final ServletRequest request) {
		return this;
	}

	/**
	 * Returns the data source target of the mapping.
	 */
	public DataSourceTarget target();

	/**
	 * Builder for DatabaseURLMapping instances.
	 */
	public interface Builder extends URLMapping.Builder {
		/**
		 * build, mapper, schema and target are narrowed to return DatabaseURLMapping types so
		 * chained calls keep database-specific methods.
		 */
		@Override
		public DatabaseURLMapping build();

		@Override
		public DatabaseURLMapping.Builder mapper(RequestMapper mapper);

		/**
		 * Sets the schema target for the mapping.
		 * 
		 * @param schema the schema target
		 * @return this builder, for chaining.
		 */
		public DatabaseURLMapping.Builder schema(final SchemaTarget schema);

		/**
		 * Sets the target for the mapping.
		 * 
		 * @param target the target
		 * @return this builder, for chaining.
		 */
		public DatabaseURLMapping.Builder target(DataSourceTarget target);
	}
}
