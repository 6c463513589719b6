/*
 * Describes how a resource is paged: its strategy and its limit.
 */
package oracle.dbtools.plugin.api.pagination;

public abstract interface PaginationMetadata {
	/**
	 * Sentinel for unpaged resources: limit -1 and strategy NONE, not NOT_PAGINATED.
	 */
	public static final PaginationMetadata NOT_PAGINATED = new PaginationMetadata() {
		public long limit() {
			return -1L;
		}

		public PaginationStrategy type() {
			return PaginationStrategy.NONE;
		}
	};

	abstract long limit();

	abstract PaginationStrategy type();
}
