package oracle.dbtools.common.jdbc;

import java.io.Serializable;
import java.security.Principal;
import java.sql.Connection;
import java.sql.SQLException;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.common.pools.SchemaType;
import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * Security principal supplied to JDBC classes to identify the JDBC client.
 */
public interface JDBCPrincipal extends Principal, Serializable {

	/**
	 * Get the properties.
	 */
	public Configuration conf();
	
	/**
	 * Open a new connection.
	 * @param proxyUser User to proxy as.
	 * @throw SQLException
	 */
	public Connection connection(String proxyUser) throws SQLException;
	
	/**
	 * Verify if the connection information is valid.
	 * @return true if valid.
	 */
	public boolean isValid();

	/**
	 * Modifier for JDBCPrincipal. A new principal is returned by the modify 
	 * call.
	 */
	public interface Builder extends DataSourceIdentifier.Attributes {
		
		/**
		 * Build the JDBCPrincipal.
		 * @return An immutable JDBCPrincipal
		 */
		public JDBCPrincipal build();
		
		/*
		 * Override return type.
		 */
		public Builder container(String container);
		
		/*
		 * Override return type.
		 */
		public Builder pool(String name);
		
		/*
		 * Override return type.
		 */
		public Builder poolType(PoolType poolType);
		
		/*
		 * Override return type.
		 */
		public Builder schema(String schema);
		
		/*
		 * Override return type.
		 */
		public Builder schema(String schema, String password);
		
		/*
		 * Override return type.
		 */
		public Builder schemaType(SchemaType schemaType);
		
		/*
		 * Override return type.
		 */
		public Builder service(String service);
	}
	
	/**
	 * Get a Builder for modifying the principal.
	 * @Return A builder.
	 */
	public Builder modify();	
}
