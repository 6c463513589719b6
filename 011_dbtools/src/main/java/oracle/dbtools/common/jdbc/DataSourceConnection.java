/*
 * Chooses the credentials for a connection from the requested ConnectionSchemaType and from
 * whether the pool sits on a container root, then borrows that connection from the pool's data
 * source. The administrator types use the matching admin user and password from the pool's
 * credentials. Every other type uses the identifier's schema, password and container. The log,
 * pool and identifier are fixed at construction.
 */
package oracle.dbtools.common.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.config.db.DatabasePool;
import oracle.dbtools.common.jdbc.provider.ConnectionSchemaType;
import oracle.dbtools.common.pools.ConnectionDescriptor;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.wallet.ServiceCredentials;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Opens the connections of one data source from its pool: as the pool user (switched to the
 * identifier's schema and container, or signed in as the schema when a password is given), or as
 * an administrator of the database or of the container database.
 */
public class DataSourceConnection {

	public DataSourceConnection(Log log, DatabasePool pool, DataSourceIdentifier id) {
		this.log = log;
		this.pool = pool;
		this.id = id;
	}

	public ConnectionDescriptor descriptor() {
		return pool.descriptor();
	}

	public Connection getConnection(ConnectionSchemaType userType) throws SQLException {
		// The pool may have no credentials; admin() then receives nulls and throws
		// NoAdminCredentialsAvailableException.
		ServiceCredentials credentials = pool.credentials();
		boolean cdb = descriptor().isCDB();
		switch (userType) {
		// ADMINISTRATOR is refused on a CDB root, and CDB_ADMINISTRATOR is refused anywhere else,
		// each with its own exception. TARGET_BASED_ADMINISTRATOR recurses once with whichever
		// type fits, so it never reaches those refusals.
		case ADMINISTRATOR:
			if (cdb) {
				throw new MustUseCDBAdminCredentialsException(id);
			}
			return admin(credentials == null ? null : credentials.adminUser(),
					credentials == null ? null : credentials.adminPassword());
		case CDB_ADMINISTRATOR:
			if (!cdb) {
				throw new MustUseAdminCredentialsException(id);
			}
			return admin(credentials == null ? null : credentials.cdbAdminUser(),
					credentials == null ? null : credentials.cdbAdminPassword());
		case TARGET_BASED_ADMINISTRATOR:
			return getConnection(cdb ? ConnectionSchemaType.CDB_ADMINISTRATOR : ConnectionSchemaType.ADMINISTRATOR);
		default:
			return schemaConnection();
		}
	}

	private Connection admin(String user, char[] password) throws SQLException {
		if (user == null || password == null) {
			throw new NoAdminCredentialsAvailableException(id);
		}
		// The char[] password is turned into a String because the JDBC call takes a String.
		return pool.dataSource().getConnection(user, new String(password));
	}

	private Connection schemaConnection() throws SQLException {
		Connection conn = null;
		try {
			// With both schema and password it signs in as the schema. With a schema only, it
			// connects as the pool user and sets the current schema. With neither, the connection
			// keeps the pool user's defaults.
			if (id.schema() != null && id.password() != null) {
				conn = pool.dataSource().getConnection(id.schema(), id.password());
			} else {
				conn = pool.dataSource().getConnection();
				if (id.schema() != null) {
					conn.setSchema(id.schema());
				}
			}
			if (id.container() != null) {
				try (Statement stmt = conn.createStatement()) {
					// enquoteIdentifier with alwaysQuote false adds quotes only where the name
					// needs them, so the container name goes into the statement as a single
					// identifier.
					stmt.execute("alter session set container = " + stmt.enquoteIdentifier(id.container(), false));
				}
			}
			return conn;
		} catch (SQLException | RuntimeException e) {
			log.fine(e);
			Closeables.close(conn);
			throw e;
		}
	}

	private final DataSourceIdentifier id;

	private final Log log;

	private final DatabasePool pool;
}
