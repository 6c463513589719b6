/*
 * Builds and walks in-memory result rows. Static factories create rows from names and values or
 * column lists, join rows, project rows to named columns, turn other iterators into
 * ResultRowIterator, and print rows as text. The class itself iterates over a fixed array of rows,
 * reports a page offset and size, and stops yielding rows once closed. Column indexes are 1-based
 * in every row type. Base builds name lookup, equality and text form on top of each subclass's
 * get, name and size.
 */
package oracle.dbtools.common.query;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.common.util.AbstractIterator;
import oracle.dbtools.common.util.Iterators;
import oracle.dbtools.common.util.Transform;
import oracle.dbtools.common.util.TransformIterator;

public class ResultRows extends AbstractIterator<ResultRow> implements Results {
	/**
	 * Casts the object to an iterator and wraps it with the identity transform. A non-iterator
	 * fails here as IllegalArgumentException, while elements that are not rows fail only when the
	 * transform casts them. Null yields null.
	 */
	public static ResultRowIterator adapt(Object rows) {
		if (rows == null) {
			return null;
		}
		try {
			Iterator<Object> iter = (Iterator<Object>) rows;
			return transform(iter, IDENTITY_TRANSFORM);
		} catch (ClassCastException e) {
			throw new IllegalArgumentException("Cannot adapt: "
					+ rows.getClass() + " to a ResultRowIterator", e);
		}
	}

	public static ResultColumn column(String name, Object value) {
		return new ResultColumn(name, value);
	}

	/**
	 * Copies the columns of left, then of each right row, in order, into one new row. Duplicate
	 * names are kept, and name lookup finds the last one: joining {ID: 1} with {ID: 2} makes
	 * get("ID") return 2.
	 */
	public static ResultRow join(ResultRow left, ResultRow... right) {
		List<ResultColumn> columns = new ArrayList<ResultColumn>();
		columns(columns, left);
		for (ResultRow current : right) {
			columns(columns, current);
		}
		return row(columns);
	}

	/**
	 * Positions are worked out from the first row and reused, so later rows are read at the same
	 * column positions.
	 */
	public static Iterator<ResultRow> projection(Iterator<ResultRow> rows,
			String... names) {
		return Iterators.transform(rows, new ProjectRowsByName(names));
	}

	public static ResultRow row(Collection<ResultColumn> columns) {
		return row(columns.toArray(new ResultColumn[columns.size()]));
	}

	public static ResultRow row(ResultColumn... columns) {
		return new Row(columns);
	}

	/**
	 * Pairs names[i] with values[i]; arrays of different length throw IllegalArgumentException.
	 * For example, {"A", "B"} with (1, 2) gives {A: 1, B: 2}.
	 */
	public static ResultRow row(String[] names, Object... values) {
		if (names.length != values.length) {
			throw new IllegalArgumentException();
		}
		final int size = names.length;
		ResultColumn[] columns = new ResultColumn[size];
		for (int i = 0; i < size; i++) {
			columns[i] = column(names[i], values[i]);
		}
		return row(columns);
	}

	public static ResultRowIterator rows(int pageOffset, int pageSize,
			ResultRow... rows) {
		return new ResultRows(pageOffset, pageSize, rows);
	}

	/**
	 * Offset -1 and size 0 are the same values that Paginated.NOT_PAGINATED reports.
	 */
	public static ResultRowIterator rows(ResultRow... rows) {
		return rows(-1, 0, rows);
	}

	/**
	 * Drains the iterator. Row texts are joined with no separator, and the result ends with a
	 * bracket and a newline.
	 */
	public static String string(Iterator<ResultRow> rows) {
		StringBuilder builder = new StringBuilder();
		builder.append("[");
		while (rows.hasNext()) {
			ResultRow row = rows.next();
			builder.append(string(row));
		}
		builder.append("]\n");
		return builder.toString();
	}

	public static String string(ResultRow row) {
		StringBuilder builder = new StringBuilder();
		builder.append("{");
		ColumnIterator columns = row.columns();
		while (columns.hasNext()) {
			// next comes before columnName because ColumnIterator.index throws
			// IllegalStateException while its count is zero.
			Object value = columns.next();
			String name = columns.columnName();
			builder.append(name);
			builder.append(": ");
			builder.append(value);
			if (columns.hasNext()) {
				builder.append(", ");
			}
		}
		builder.append("}");
		return builder.toString();
	}

	public static <T> ResultRowIterator transform(Iterator<T> items,
			Transform<T, ResultRow> transform) {
		return new ResultRowTransformIterator<T>(items, transform);
	}

	/**
	 * Row indexes are 1-based, so loop position i reads column i + 1.
	 */
	private static void columns(List<ResultColumn> columns, ResultRow current) {
		for (int i = 0; i < current.size(); i++) {
			columns.add(column(current.name(i + 1), current.get(i + 1)));
		}
	}

	/**
	 * Subclasses supply get, name and size by 1-based index.
	 */
	public abstract static class Base implements ResultRow {
		protected Base() {
		}

		@Override
		public ColumnIterator columns() {
			return new ColumnIterator(this);
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (!(obj instanceof ResultRow)) {
				return false;
			}
			// Hands both value sequences to Iterators.equals; column names are not among the
			// values ColumnIterator yields.
			ColumnIterator thisColumns = new ColumnIterator(this);
			ColumnIterator otherColumns = new ColumnIterator((ResultRow) obj);
			return Iterators.equals(thisColumns, otherColumns);
		}

		@Override
		public <T> T get(int index, Class<T> type) {
			// Casts without conversion, so a value of another type throws ClassCastException,
			// unlike ColumnIterator.next(Class).
			return type.cast(get(index));
		}

		@Override
		public <T> T get(String name, Class<T> type) {
			// An unknown column name throws IllegalArgumentException carrying that name.
			Integer index = _columns().get(name);
			if (index == null) {
				throw new IllegalArgumentException(name);
			}
			return get(index.intValue(), type);
		}

		@Override
		public int hashCode() {
			// Derived from the toString text, which holds names and values.
			return toString().hashCode();
		}

		@Override
		public String toString() {
			return string(this);
		}

		protected Map<String, Integer> _columns() {
			// Builds the name-to-index map once, on first use, and caches it. LinkedHashMap keeps
			// the column order, and a repeated name keeps its last index.
			if (columns == null) {
				Map<String, Integer> indexed = new LinkedHashMap<String, Integer>();
				ColumnIterator columns = columns();
				while (columns.hasNext()) {
					// The value is discarded; next only moves the iterator so that index and
					// columnName refer to this column.
					columns.next();
					int index = columns.index();
					String name = columns.columnName();
					indexed.put(name, index);
				}
				this.columns = indexed;
			}
			return this.columns;
		}

		private Map<String, Integer> columns = null;
	}

	/**
	 * Equality and hash cover both name and value, and either one may be null.
	 */
	public static class ResultColumn {
		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			ResultColumn other = (ResultColumn) obj;
			if (name == null) {
				if (other.name != null) {
					return false;
				}
			} else if (!name.equals(other.name)) {
				return false;
			}
			if (value == null) {
				if (other.value != null) {
					return false;
				}
			} else if (!value.equals(other.value)) {
				return false;
			}
			return true;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((name == null) ? 0 : name.hashCode());
			result = prime * result + ((value == null) ? 0 : value.hashCode());
			return result;
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("ResultColumn [name=");
			builder.append(name);
			builder.append(", value=");
			builder.append(value);
			builder.append("]");
			return builder.toString();
		}

		private ResultColumn(String name, Object value) {
			super();
			this.name = name;
			this.value = value;
		}

		private final String name;
		private final Object value;
	}

	public static class RowBuilder {
		/**
		 * Appends every column of the given row, in order, after those already added.
		 */
		public RowBuilder add(ResultRow existing) {
			for (int i = 0; i < existing.size(); i++) {
				String name = existing.name(i + 1);
				Object value = existing.get(i + 1);
				add(name, value);
			}
			return this;
		}

		public RowBuilder add(String name, Object value) {
			columns.add(new ResultColumn(name, value));
			return this;
		}

		public ResultRow build() {
			// Copies the list into a new array, so later add calls do not change rows already
			// built.
			return new Row(columns.toArray(new ResultColumn[columns.size()]));
		}

		private final List<ResultColumn> columns = new ArrayList<ResultColumn>();
	}

	@Override
	public void close() throws IOException {
		this.closed = true;
	}

	@Override
	public long pageOffset() {
		return pageOffset;
	}

	@Override
	public long pageSize() {
		return pageSize;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("[");
		builder.append(Arrays.toString(rows));
		builder.append("]");
		return builder.toString();
	}

	/**
	 * Returns the next array element, or null once closed or past the end.
	 */
	protected ResultRow advance() {
		ResultRow row = null;
		if ((!closed) && (pos < rows.length)) {
			row = rows[pos];
			pos++;
		}
		return row;
	}

	/**
	 * The rows array is kept as given, not copied.
	 */
	private ResultRows(int pageOffset, int pageSize, ResultRow... rows) {
		super();
		this.pageOffset = pageOffset;
		this.pageSize = pageSize;
		this.rows = rows;
	}

	/**
	 * A view over another row: projected column n reads the underlying column indices[n - 1].
	 */
	private static class ProjectedRow extends Base {
		@Override
		public Object get(int index) {
			return row.get(indices[index - 1]);
		}

		@Override
		public String name(int index) {
			return row.name(indices[index - 1]);
		}

		@Override
		public int size() {
			return indices.length;
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("ProjectedRow [indices=");
			builder.append(Arrays.toString(indices));
			builder.append(", row=");
			builder.append(row);
			builder.append("]");
			return builder.toString();
		}

		private ProjectedRow(ResultRow row, int... indices) {
			super();
			this.row = row;
			this.indices = indices;
		}

		private final int[] indices;
		private final ResultRow row;
	}

	private static final class ProjectRowsByName implements
			Transform<ResultRow, ResultRow> {
		/**
		 * Each requested name gets the 1-based position of its match in the first row seen. For
		 * example, names {B, A} over a row A, B give indices {2, 1}, so projected column 1 reads
		 * B. Every projected row shares this one array.
		 */
		public ResultRow apply(ResultRow row) {
			if (indices == null) {
				indices = new int[names.length];
				for (int i = 0; i < row.size(); i++) {
					String name = row.name(i + 1);
					for (int j = 0; j < names.length; j++) {
						if (name.equals(names[j])) {
							indices[j] = i + 1;
						}
					}
				}
			}
			return new ProjectedRow(row, indices);
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("ProjectRowsByName [indices=");
			builder.append(Arrays.toString(indices));
			builder.append(", names=");
			builder.append(Arrays.toString(names));
			builder.append("]");
			return builder.toString();
		}

		private ProjectRowsByName(String[] names) {
			super();
			this.names = names;
		}

		private int[] indices = null;
		private final String[] names;
	}

	private static final class ResultRowIdentityTransform implements
			Transform<Object, ResultRow> {
		public ResultRow apply(Object x) {
			// Throws ClassCastException for any element that is not a ResultRow.
			return ResultRow.class.cast(x);
		}
	}

	private static class ResultRowTransformIterator<X> extends
			TransformIterator<X, ResultRow> implements ResultRowIterator {
		ResultRowTransformIterator(Iterator<X> items,
				Transform<X, ResultRow> transform) {
			super(items, transform);
		}
	}

	/**
	 * Index 1 is the first column; index 0, or one above size, throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static class Row extends Base {
		@Override
		public Object get(int index) {
			return columns[index - 1].value;
		}

		@Override
		public String name(int index) {
			return columns[index - 1].name;
		}

		@Override
		public int size() {
			return columns.length;
		}

		public Row(ResultColumn... columns) {
			super();
			this.columns = columns;
		}

		private final ResultColumn[] columns;
	}

	private boolean closed = false;
	/**
	 * Stored as int and returned as long by pageOffset and pageSize.
	 */
	private final int pageOffset;
	private final int pageSize;
	private int pos = 0;
	private final ResultRow[] rows;

	/**
	 * Holds no state, so one instance serves every adapt call.
	 */
	private static final ResultRowIdentityTransform IDENTITY_TRANSFORM = new ResultRowIdentityTransform();
}
