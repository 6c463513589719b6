/*
 * Shared behaviour for schema connection factories, where subclasses supply the configuration and
 * the pool data source. This base chooses the JDBC authentication mode, refuses users named on the
 * configured block lists, and publishes a fetched connection into a service builder. inject gets a
 * connection through getConnection and registers it under every requested qualifier. On any
 * failure it closes that connection before it rethrows or returns null. The block list is rebuilt
 * from conf() on every canAuthenticate call rather than cached.
 */
package oracle.dbtools.common.config.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.Set;

import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.common.jdbc.auth.JDBCAuthenticationMode;
import oracle.dbtools.common.jdbc.provider.ConnectionSchemaType;
import oracle.dbtools.common.pools.ConnectionDescriptor;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.types.TypeQualifier;
import oracle.ucp.jdbc.PoolDataSource;

public abstract class SchemaConnectionFactoryBase implements SchemaConnectionFactory {

	protected SchemaConnectionFactoryBase(Log log, DataSourceIdentifier id) {
		this.log = log;
		this.id = id;
	}

	@Override
	public JDBCAuthenticationMode authenticationMode() {
		// An identifier that names a container turns JDBC authentication off, whatever the
		// configuration says.
		if (id().container() != null) {
			return JDBCAuthenticationMode.DISABLED;
		}
		return JDBCAuthenticationMode.authenticationMode(conf());
	}

	@Override
	public boolean canAuthenticate(String user) {
		if (user == null) {
			return false;
		}
		// The user is trimmed and upper-cased and each listed entry is upper-cased, so the match
		// ignores case; for example " apex_public_user " is compared as APEX_PUBLIC_USER.
		String normalized = user.trim().toUpperCase();
		Set<String> blackListed = blackListed();
		for (String listed : blackListed) {
			if (listed.toUpperCase().equals(normalized)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public final DataSourceIdentifier id() {
		return id;
	}

	@Override
	public Connection inject(Services.Builder services, ConnectionSchemaType connectionType,
			Set<TypeQualifier<Connection>> constraints) throws ConnectionPoolException, SQLException, IllegalStateException {
		Connection conn = null;
		try {
			conn = getConnection(connectionType);
			// Each qualifier gets three bindings: the connection, its descriptor and this factory.
			// A consumer of any of these types under the same qualifier therefore sees one
			// consistent set.
			for (TypeQualifier<?> constraint : constraints) {
				services.set(constraint, conn);
				services.set(constraint.withType(ConnectionDescriptor.class), connectionDescriptor());
				services.set(constraint.withType(SchemaConnectionFactory.class), this);
			}
			PoolDataSource ds = dataSource();
			if (ds != null) {
				// The pool data source is published only when the Connection qualifier built for
				// Connection.class was among those requested.
				if (constraints.contains(REST_CONNECTION)) {
					services.set(PoolDataSource.class, ds);
				}
			}
			return conn;
		} catch (ConnectionPoolException e) {
			Closeables.close(conn);
			// A missing configuration yields a null connection instead of an exception; every
			// other pool error propagates after the connection is closed.
			switch (e.error()) {
			case CONFIGURATION_DOES_NOT_EXIST:
				return null;
			default:
				throw e;
			}
		} catch (SQLException e) {
			Closeables.close(conn);
			throw e;
		} catch (Throwable t) {
			// Any other failure, including a runtime error from the service builder, is wrapped so
			// that callers see only the declared exception types.
			Closeables.close(conn);
			throw new IllegalStateException(t);
		}
	}

	@Override
	public String toString() {
		return id.toString();
	}
	
	protected abstract Configuration conf();
	
	protected abstract PoolDataSource dataSource() throws SQLException;
		
	/**
	 * Merges two comma-delimited settings into one insertion-ordered set, where duplicates
	 * collapse. The proxy list defaults to none, while the auth list defaults to a fixed set of
	 * service accounts.
	 */
	private Set<String> blackListed() {
		Set<String> blackListed = new LinkedHashSet<>();
		Iterables.add(blackListed, Iterables.iterable(Text.commaDelimited(conf().get("db.proxyBlackList", ""))));
		Iterables.add(blackListed, Iterables.iterable(Text.commaDelimited(conf().get("jdbc.auth.blackList",
				"ORDS_PUBLIC_USER, ORDS_METADATA, APEX_REST_PUBLIC_USER, APEX_LISTENER, APEX_PUBLIC_USER"))));
		return blackListed;		
	}
		
	protected final Log log;

	private final DataSourceIdentifier id;

	/**
	 * Qualifier that inject checks to decide whether to expose the pool data source.
	 */
	private static final TypeQualifier<Connection> REST_CONNECTION = TypeQualifier.provides(Connection.class);
}
