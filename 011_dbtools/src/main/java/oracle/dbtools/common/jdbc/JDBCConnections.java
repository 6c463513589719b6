package oracle.dbtools.common.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Helpers for connections.
 */
final class JDBCConnections {

	private JDBCConnections() {
	}

	/**
	 * Whether the connection is open and still usable.
	 */
	static boolean isValid(Connection conn) throws SQLException {
		// A null or closed connection is invalid without asking the driver. isValid then waits at
		// most five seconds, because zero would mean no time limit.
		return conn != null && !conn.isClosed() && conn.isValid(VALIDATION_TIMEOUT_SECONDS);
	}

	private static final int VALIDATION_TIMEOUT_SECONDS = 5;
}
