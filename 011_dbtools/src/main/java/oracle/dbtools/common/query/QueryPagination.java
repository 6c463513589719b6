/*
 * Static helpers that detect whether a statement uses any paging parameter, and wrap a row
 * iterator so it also reports a page offset and size. The wrapper passes every iteration, removal
 * and close call through to the wrapped rows. It takes its page values from the supplied Paginated
 * object.
 */
package oracle.dbtools.common.query;

import java.io.IOException;

import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.util.Closeables;

public abstract class QueryPagination {

	/**
	 * Name of the column holding each row's generated row number.
	 */
	public static final String IMPLICIT_ROW_NUMBER_COLUMN = "RN___";

	/**
	 * The constructor is private and the class is abstract, so only its static members are used.
	 */
	private QueryPagination() {
		super();
	}

	/**
	 * Is the specified statement using parameters that define pagination?
	 * 
	 * @param stmt
	 *            statement to check.
	 * @return true the query is paginated, otherwise false.
	 */
	public static boolean isPaginated(Statement stmt) {
		// Passes all four paging parameter names to the statement's own parameter check.
		return stmt.usesParameter(PAGING_PARAMETERS);
	}

	public static Results paginated(Paginated pagination, ResultRowIterator rows) {
		return new PaginatedResultRows(pagination, rows);
	}

	public static final String PAGE_OFFSET = "page_offset";
	public static final String PAGE_SIZE = "page_size";
	public static final String ROW_COUNT = "row_count";
	public static final String ROW_OFFSET = "row_offset";

	/**
	 * Initialized when the class loads, before any of its static methods can run, even though it
	 * is declared after isPaginated.
	 */
	private static final String[] PAGING_PARAMETERS = { ROW_OFFSET,
			PAGE_OFFSET, ROW_COUNT, PAGE_SIZE };

	private static final class PaginatedResultRows implements Results {
		public boolean beforeNext() {
			return rows.beforeNext();
		}

		public void close() throws IOException {
			// Closing the wrapper closes the wrapped rows.
			Closeables.close(rows);
		}

		public boolean hasNext() {
			return rows.hasNext();
		}

		public ResultRow next() {
			return rows.next();
		}

		/**
		 * Page values come from the Paginated object, not from the wrapped rows, even when those
		 * rows are themselves Results.
		 */
		public long pageOffset() {
			return pagination.pageOffset();
		}

		public long pageSize() {
			return pagination.pageSize();
		}

		public void remove() {
			rows.remove();
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("PaginatedResultRows [pagination=");
			builder.append(pagination);
			builder.append(", rows=");
			builder.append(rows);
			builder.append("]");
			return builder.toString();
		}

		private PaginatedResultRows(Paginated pagination, ResultRowIterator rows) {
			super();
			this.pagination = pagination;
			this.rows = rows;
		}

		private final Paginated pagination;
		private final ResultRowIterator rows;
	}
}
