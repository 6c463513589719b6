/*
 * Builds a connection factory from configuration and checks it once up front. The result is either
 * a valid wrapper holding the factory and a descriptor of the database, or an invalid one holding
 * only the error. from first rejects a configuration that enables both a request authentication
 * function and JDBC authentication. For factory types that ask for validation, it then opens a
 * single probe connection to build the descriptor. Callers should check validity() first, because
 * on an invalid instance the connection and descriptor accessors throw IllegalStateException.
 */
package oracle.dbtools.common.config.db;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import oracle.dbtools.common.config.BasicAuthStrategyException;
import oracle.dbtools.common.functions.HasValidity;
import oracle.dbtools.common.functions.Validity;
import oracle.dbtools.common.jdbc.provider.ConnectionSchemaType;
import oracle.dbtools.common.jdbc.provider.HasConnection;
import oracle.dbtools.common.pools.ConnectionDescriptor;
import oracle.dbtools.common.ucp.UniversalConnectionPools;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.common.wallet.ServiceCredentials;
import oracle.dbtools.jdbc.DataSourceBuilder;
import oracle.dbtools.plugin.api.conf.Configuration;

public class ValidatedConnectionFactory implements HasValidity<Connection>, HasConnection {
		
	private ValidatedConnectionFactory(ConnectionFactory factory, ConnectionDescriptor descriptor) {
		this.validity = Validity.VALID;
		this.factory = factory;
		this.descriptor = descriptor;
		this.error = null;
	}
	
	/**
	 * Invalid state: only the error is set, and the factory and descriptor stay null.
	 */
	private ValidatedConnectionFactory(Throwable e) {
		this.validity = Validity.INVALID;
		this.factory = null;
		this.descriptor = null;
		this.error = e;
	}
			
	@Override
	public void close() throws IOException {
		factory.close();
	}
	
	public void configure(UniversalConnectionPools.Builder pds) throws SQLException {
		// The builder is cast to DataSourceBuilder, so the argument must also be one or a
		// ClassCastException follows.
		factory.configure((DataSourceBuilder) pds);
	}
		
	public ServiceCredentials credentials() {
		return factory.credentials();
	}
	
	public ConnectionDescriptor descriptor() {
		if (descriptor == null) {
			throw new IllegalStateException();
		}
		return descriptor;
	}
	
	@Override
	public Throwable error() {
		return error;
	}
		
	@Override
	public Connection get() throws SQLException {
		return getConnection();
	}

	@Override
	public Connection getConnection(ConnectionSchemaType userType) throws SQLException {
		if (factory == null) {
			throw new IllegalStateException();
		}			
		return factory.getConnection(userType);
	}
	
	@Override
	public Validity validity() {
		return validity;
	}
	
	public static ValidatedConnectionFactory from(Configuration conf) {
		ConnectionFactoryType connectionFactoryType = ConnectionFactoryType.connectionFactoryType(conf);
		ConnectionFactory factory = ConnectionFactory.builder().from(conf).build();
		
		// For example, a set security.requestAuthenticationFunction together with
		// jdbc.auth.enabled=true gives an invalid result carrying BasicAuthStrategyException.
		if (!validateBasicAuthenticationStrategies(conf)) {
			return new ValidatedConnectionFactory(new BasicAuthStrategyException());
		}
		
		if (connectionFactoryType.validate()) {
			// try-with-resources closes the probe connection once the descriptor is read. A
			// SQLException from opening or describing turns into an invalid result instead of
			// propagating.
			try (Connection conn = factory.getConnection()) {
				ConnectionDescriptor descriptor = ConnectionDescriptor.descriptor(conn, conf);
				return new ValidatedConnectionFactory(factory, descriptor);
			} catch (SQLException e) {
				return new ValidatedConnectionFactory(e);
			}
		}
		// Factory types that skip validation get the fixed non-Oracle descriptor, and no
		// connection is opened.
		return new ValidatedConnectionFactory(factory, ConnectionDescriptor.nonOracle());
	}
	
	private static boolean validateBasicAuthenticationStrategies(Configuration conf) {
		boolean securityRequestAuthenticationFunctionEnabled = (conf.get("security.requestAuthenticationFunction") != null) ? true : false;
		// Any non-null request authentication function counts as enabled, and jdbc.auth.enabled
		// defaults to false. The combination is valid unless both settings are on.
		boolean jdbcAuthEnabled = PrimitiveTypes.valueOf(conf.get("jdbc.auth.enabled", "false"), Boolean.class);
		/*
		 * Check for invalid combination of required block of configuration.
		*/
		return !securityRequestAuthenticationFunctionEnabled || !jdbcAuthEnabled;
	}
	
	private final ConnectionDescriptor descriptor;
	
	private final Throwable error;
	
	private final ConnectionFactory factory;
	
	private final Validity validity;
}
