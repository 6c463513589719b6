package oracle.dbtools.common.query;

import oracle.dbtools.common.util.AbstractIterator;
import oracle.dbtools.common.util.PrimitiveTypes;

/**
 * A column iterator provides access to each column value from a result row by both the column's name and index.
 * 
 * @see ResultRow#columns()
 */
public class ColumnIterator extends AbstractIterator<Object> {
	/**
	 * Columns are 1-based. advance() raises the index before reading, so a 3-column row yields
	 * get(1), get(2), get(3) and then eos().
	 */
	private int index = 0;
	private final ResultRow row;
	private final int size;

	/**
	 * Create a new column iterator for the specified row.
	 * 
	 * @param row
	 *            to iterate over.
	 */
	public ColumnIterator(ResultRow row) {
		super(false,false);
		this.row = row;
		this.size = this.row.size();
	}

	/**
	 * Get the current column's name.
	 * 
	 * @return current column name.
	 */
	public String columnName() {
		// Only valid after next(). string(ResultRow) and _columns() both call it right after
		// next().
		return this.row.name(index());
	}

	/**
	 * Get the current column's index.
	 * 
	 * @return current column index.
	 */
	public int index() {
		int count = nextCount();
		if (0 == count) {
			throw new IllegalStateException();
		}
		return count;
	}

	/**
	 * Get an instance of the specified type for the next entry.
	 * 
	 * @param type
	 *            of result value.
	 * @return value of the specified type.
	 */
	public <T> T next(Class<T> type) {
		// Converts the value through PrimitiveTypes, unlike ResultRow.get(int, Class), which only
		// casts.
		return (T) PrimitiveTypes.valueOf((Object) next(), type);
	}

	/**
	 * Get a string representation for this object.
	 */
	@Override
	public String toString() {
		return "ColumnIterator [index=" + index + ", row=" + row + "]";
	}

	protected Object advance() {
		if (index < size) {
			index++;
			return row.get(index);
		}
		return eos();
	}
}
