package oracle.dbtools.common.config.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.functions.HasValidity;
import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.common.jdbc.auth.JDBCAuthenticationMode;
import oracle.dbtools.common.jdbc.provider.ConnectionSchemaType;
import oracle.dbtools.common.jdbc.provider.HasConnection;
import oracle.dbtools.common.pools.ConnectionDescriptor;
import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.common.pools.SchemaType;
import oracle.dbtools.plugin.api.types.TypeQualifier;

/**
 * Opens connections to a data source named by a {@link DataSourceIdentifier}, and can be narrowed
 * to another schema, service or container of it.
 */
public interface SchemaConnectionFactory extends HasConnection, HasValidity<Connection> {

	/**
	 * Narrows or changes the identifier of a factory.
	 */
	interface Builder extends DataSourceIdentifier.Attributes {

		/**
		 * A factory for the identifier with the changes made on this builder.
		 */
		SchemaConnectionFactory build();

		/**
		 * Each setter returns Builder, not the attributes type, so calls chain up to build().
		 */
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
	 * Whether database users may sign in through this data source.
	 */
	JDBCAuthenticationMode authenticationMode();

	/**
	 * Whether the database user may sign in through this data source.
	 */
	boolean canAuthenticate(String user);

	ConnectionDescriptor connectionDescriptor() throws SQLException;

	/**
	 * The data source, schema, service and container the connections are opened to.
	 */
	DataSourceIdentifier id();

	/**
	 * Opens a connection and registers it (with its descriptor and this factory) in the services
	 * under each of the qualifiers.
	 *
	 * @return the connection, or null when the data source has no configuration
	 */
	Connection inject(Services.Builder services, ConnectionSchemaType connectionType,
			Set<TypeQualifier<Connection>> constraints) throws ConnectionPoolException, SQLException, IllegalStateException;

	/**
	 * A builder that narrows or changes the identifier of this factory; see Builder.
	 */
	Builder modify();
}
