package oracle.dbtools.common.jdbc.provider;

import java.io.Closeable;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Something that opens connections, with the credentials chosen by a {@link ConnectionSchemaType}.
 */
public interface HasConnection extends Closeable {

	Connection getConnection(ConnectionSchemaType userType) throws SQLException;

	/**
	 * A connection as the pool's own user.
	 */
	default Connection getConnection() throws SQLException {
		return getConnection(ConnectionSchemaType.DEFAULT);
	}

	/**
	 * Does nothing unless an implementation overrides it.
	 */
	@Override
	default void close() throws IOException {
	}
}
