package oracle.dbtools.common.jdbc;

import java.io.IOException;
import java.sql.SQLException;

import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Log;

/**
 * 
 * The SQLCloser, closes instances of a given java.lang.Class<T>, logging 
 *             SQL exceptions during the process.
 * 
 * @param <T>
 *            the generic type
 */
public abstract class SQLCloser<T> extends Closeables.BaseCloser<T> {

	/**
	 * Instantiates a new SQL closer.
	 *
	 * @param expectedType the expected type
	 */
	protected SQLCloser(Class<T> expectedType) {
		super(expectedType);
	}

	/**
	 * Close SQL type.
	 *
	 * @param closeable the closeable
	 * @throws SQLException the SQL exception
	 */
	protected abstract void closeSQLType(T closeable) throws SQLException;

	@Override
	protected final void closeType(T closeable) throws IOException {
		try {
			closeSQLType(closeable);
		} catch (SQLException e) {
			LOG.fine(e);
		}
	}

	private static final Log LOG = Log.get(SQLCloser.class);
}
