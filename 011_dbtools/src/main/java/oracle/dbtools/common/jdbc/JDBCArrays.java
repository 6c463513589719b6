package oracle.dbtools.common.jdbc;

import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Binds arrays to the parameters of a statement, and frees them when closed.
 */
public final class JDBCArrays implements AutoCloseable {

	private JDBCArrays(PreparedStatement stmt) {
		this.stmt = stmt;
	}

	/**
	 * The array helper of a statement.
	 */
	public static JDBCArrays arrays(PreparedStatement stmt) throws SQLException {
		// No array is made yet. Each setStringArray call adds one that close() frees.
		return new JDBCArrays(stmt);
	}

	/**
	 * The array value of an OUT parameter, its elements of the type given.
	 */
	public static <T> JDBCArray<T> getArray(CallableStatement stmt, int index, Class<T> type) throws SQLException {
		Array array = stmt.getArray(index);
		List<T> elements = new ArrayList<>();
		// An SQL NULL array gives an empty element list.
		if (array != null) {
			for (Object element : (Object[]) array.getArray()) {
				// An element not of the type throws ClassCastException; null elements are kept.
				elements.add(type.cast(element));
			}
		}
		return new JDBCArray<>(array, elements);
	}

	@Override
	public void close() throws SQLException {
		for (Array array : created) {
			array.free();
		}
		// Cleared so that a second close frees nothing twice.
		created.clear();
	}

	public void setStringArray(int index, String[] values) throws SQLException {
		Array array = stmt.getConnection().createArrayOf("VARCHAR", values);
		created.add(array);
		stmt.setArray(index, array);
	}

	public void setStringArray(int index, List<String> values) throws SQLException {
		// An empty list binds an empty array.
		setStringArray(index, values.toArray(new String[0]));
	}

	private final List<Array> created = new ArrayList<>();

	private final PreparedStatement stmt;
}
