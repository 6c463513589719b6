/*
 * Per-request paging cursor: offset and limit, first, previous and next strings, a finished flag
 * and a per-item filter.
 */
package oracle.dbtools.plugin.api.pagination;

public abstract interface PaginationState {

	/**
	 * Unpaged sentinel: showItem accepts every index, finished stays false, offset and limit are
	 * 0, and first, previous and next are null.
	 */
	public static final PaginationState NOT_PAGINATED = new PaginationState() {
		public String first() {
			return null;
		}

		public boolean finished() {
			return false;
		}

		public long limit() {
			return 0L;
		}

		public String next() {
			return null;
		}

		public long offset() {
			return 0L;
		}

		public String previous() {
			return null;
		}

		public boolean showItem(long index) {
			return true;
		}
	};

	public abstract boolean finished();

	public abstract String next();

	public abstract long offset();

	public abstract long limit();

	public abstract String previous();

	public abstract boolean showItem(long index);

	public abstract String first();
}
