package oracle.dbtools.common.pools;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * The kind of database a connection is to.
 */
public enum ConnectionType {
	ORACLE, OTHER;

	/**
	 * Whether the connection is to a database of this kind.
	 */
	public boolean matches(Connection conn) {
		boolean oracle;
		try {
			String url = conn.getMetaData().getURL();
			oracle = url != null && url.startsWith("jdbc:oracle");
		} catch (SQLException e) {
			oracle = false;
		}
		return oracle == (this == ORACLE);
	}
}
