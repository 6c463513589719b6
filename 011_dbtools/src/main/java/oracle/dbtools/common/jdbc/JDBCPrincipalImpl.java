/*
 * Identifies a JDBC client by a DataSourceIdentifier and resolves everything else through
 * DataSourceTargets. Configuration, validity and new connections each look up the target for the
 * identifier on every call rather than caching it. The nested Builder wraps the builder returned
 * by the identifier's modify(), forwards each setter to it, and on build produces a new principal
 * that shares the same targets. Only the identifier is serialized; after deserialization the
 * targets are reset to the legacy instance.
 */
package oracle.dbtools.common.jdbc;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.sql.Connection;
import java.sql.SQLException;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.jdbc.provider.LegacyDataSourceTargets;
import oracle.dbtools.common.pools.DataSourceTarget;
import oracle.dbtools.common.pools.DataSourceTargets;
import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.common.pools.SchemaType;
import oracle.dbtools.plugin.api.conf.Configuration;

public class JDBCPrincipalImpl implements JDBCPrincipal  {

	/**
	 * Also serves as the principal's name and string form.
	 */
	protected final DataSourceIdentifier poolIdentifier;
	
	/**
	 * Excluded from serialization; readObject repopulates it.
	 */
	protected transient DataSourceTargets pools;
		
	public JDBCPrincipalImpl(DataSourceIdentifier poolIdentifier, DataSourceTargets pools) {
		this.poolIdentifier = poolIdentifier;
		this.pools = pools;
	}
		
	/**
	 * Get the properties describing this connection.
	 * @Returns The connection configuration.
	 */
	public Configuration conf() {
		DataSourceTarget ds = pools.target(poolIdentifier);
		return ds.conf();
	}
	
	@Override
	public Connection connection(String proxyUser) throws SQLException {
		DataSourceIdentifier id = poolIdentifier;
		if (proxyUser != null) {
			// A proxy user replaces the schema only in a local rebuilt identifier; the field is
			// not reassigned, so later calls still use the original schema.
			id = id.modify().schema(proxyUser).build();
		}
		DataSourceTarget ds = pools.target(id);
		// The connection is returned as is; this class does not keep or track it.
		Connection conn = ds.getConnection();
		return conn;
	}
	
	/**
	 * Get the name of the principal.
	 */
	public String getName() {
		return poolIdentifier.toString();
	}
			
	/**
	 * Validate the connection principal.
	 */
	public boolean isValid() {
		DataSourceTarget ds = pools.target(poolIdentifier);
		return ds.isValid();
	}
	
	/**
	 * Modifier for JDBCPrincipalImpl. A new principal can be returned
	 * with modified values via dervied classes.
	 */
	public static class Builder implements JDBCPrincipal.Builder {		
		
		@Override
		public JDBCPrincipalImpl build() {
			// The identifier is built only here, so every setter called before build is reflected;
			// the targets pass through unchanged.
			return new JDBCPrincipalImpl(poolIdentifier.build(), pools);
		}

		/**
		 * Protected, so outside the package only subclasses create builders; modify() is the usual
		 * way to get one.
		 */
		protected Builder(DataSourceIdentifier.Builder poolIdentifer, DataSourceTargets pools) {
				this.poolIdentifier = poolIdentifer;
				this.pools = pools;
		}

		@Override
		public Builder container(String container) {
			// Each setter forwards to the identifier builder and returns this, so calls can be
			// chained before build.
			poolIdentifier.container(container);
			return this;
		}

		@Override
		public Builder pool(String name) {
			poolIdentifier.pool(name);
			return this;
		}

		@Override
		public Builder poolType(PoolType poolType) {
			poolIdentifier.poolType(poolType);
			return this;
		}

		@Override
		public Builder schema(String schema) {
			poolIdentifier.schema(schema);
			return this;
		}

		@Override
		public Builder schema(String schema, String password) {
			poolIdentifier.schema(schema, password);
			return this;
		}

		@Override
		public Builder schemaType(SchemaType schemaType) {
			poolIdentifier.schemaType(schemaType);
			return this;
		}

		@Override
		public Builder service(String service) {
			poolIdentifier.service(service);
			return this;
		}
		
		private final DataSourceIdentifier.Builder poolIdentifier;
		
		private final transient DataSourceTargets pools;
	}

	@Override
	public Builder modify() {
		return new Builder(poolIdentifier.modify(), pools);
	}
	
	@Override
	public String toString() {
		return poolIdentifier.toString();
	}
	
	/*
	 * Method for deserialization.
	 */
	private void readObject(ObjectInputStream in)
			throws IOException, ClassNotFoundException {
		in.defaultReadObject();				
		// Because targets are not serialized, the legacy instance is substituted, and a
		// deserialized principal resolves its identifier against it.
		pools = LegacyDataSourceTargets.instance(); // Maintain compatibility mode.
	}


	private static final long serialVersionUID = -3030057605109122346L;
}
