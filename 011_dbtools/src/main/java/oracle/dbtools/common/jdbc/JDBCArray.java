package oracle.dbtools.common.jdbc;

import java.sql.Array;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

/**
 * The elements of an array read from the database; closing it frees the array.
 */
public final class JDBCArray<T> implements Iterable<T>, AutoCloseable {

	JDBCArray(Array array, List<T> elements) {
		this.array = array;
		this.elements = elements;
	}

	@Override
	public void close() throws SQLException {
		// Null when getArray read an SQL NULL; the elements are then empty and there is nothing to
		// free.
		if (array != null) {
			array.free();
		}
	}

	@Override
	public Iterator<T> iterator() {
		return elements.iterator();
	}

	private final Array array;

	private final List<T> elements;
}
