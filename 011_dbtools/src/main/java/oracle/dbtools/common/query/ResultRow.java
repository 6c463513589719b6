package oracle.dbtools.common.query;

/**
 * A single row result. Each row has name-value pairs for each column.
 */
public interface ResultRow {
	/**
	 * Iterate over the columns of this row.
	 * 
	 * @return iterator over the columns.
	 */
	ColumnIterator columns();

	<T> T get(String column, Class<T> type);

	/**
	 * Column indices run from 1 to size(), as ColumnIterator and ResultRows.Row use them.
	 */
	Object get(int column);

	<T> T get(int column, Class<T> type);

	String name(int column);

	int size();
}
