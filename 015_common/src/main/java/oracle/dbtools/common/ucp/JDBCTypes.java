package oracle.dbtools.common.ucp;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Reaches the driver's own types behind pooled (wrapped) JDBC objects.
 */
public abstract class JDBCTypes {

    private JDBCTypes() {
        // Utility class
    }

    /**
     * The connection as the given type, unwrapping it when it is a wrapper.
     *
     * @throws SQLException if the connection is not of, and does not wrap, that type
     */
    public static <T> T downcast(final Connection conn, final Class<T> type) throws SQLException {
        // A connection already of the type is returned as it is, without unwrapping.
        if (type.isInstance(conn)) {
            return type.cast(conn);
        }
        // Unwrapping is attempted only when the wrapper reports it can succeed; otherwise the
        // exception below names the type and the connection.
        if (conn.isWrapperFor(type)) {
            return conn.unwrap(type);
        }
        throw new SQLException("The connection is not a " + type.getName() + ": " + conn);
    }
}
