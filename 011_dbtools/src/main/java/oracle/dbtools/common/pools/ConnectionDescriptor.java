package oracle.dbtools.common.pools;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * What a pool is connected to: whether the database is the maker's own, and whether the
 * connection is to the root of a container database (so containers can be switched to).
 */
public final class ConnectionDescriptor {

	private ConnectionDescriptor(boolean oracle, boolean cdb) {
		this.oracle = oracle;
		this.cdb = cdb;
	}

	/**
	 * Describes the database of an open connection.
	 */
	public static ConnectionDescriptor descriptor(Connection conn, Configuration conf) throws SQLException {
		boolean oracle = conn.getMetaData().getURL() != null && conn.getMetaData().getURL().startsWith("jdbc:oracle");
		boolean cdb = false;
		try (Statement stmt = conn.createStatement();
				ResultSet rs = stmt.executeQuery("select sys_context('USERENV','CON_NAME') from dual")) {
			cdb = rs.next() && "CDB$ROOT".equals(rs.getString(1));
		} catch (SQLException e) {
			// not a container database
		}
		return new ConnectionDescriptor(oracle, cdb);
	}

	/**
	 * The descriptor of a database other than the maker's own.
	 */
	public static ConnectionDescriptor nonOracle() {
		return NON_ORACLE;
	}

	/**
	 * Whether the connection is to the root of a container database.
	 */
	public boolean isCDB() {
		return cdb;
	}

	public boolean isOracle() {
		return oracle;
	}

	public boolean supportsContainerSwitch() {
		return cdb;
	}

	/**
	 * Whether schemas can be looked up by their URL alias in this database.
	 */
	public boolean supportsSchemaResolution() {
		return oracle;
	}

	private final boolean cdb;

	private final boolean oracle;

	private static final ConnectionDescriptor NON_ORACLE = new ConnectionDescriptor(false, false);
}
