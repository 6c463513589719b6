/*
 * Lists the paging strategies and says which ones count as paginated.
 */
package oracle.dbtools.plugin.api.pagination;

public enum PaginationStrategy {
	NONE,

	ITEM_OFFSET,

	PAGE_OFFSET,

	NOT_PAGINATED;

	private PaginationStrategy() {
	}

	/**
	 * True only for ITEM_OFFSET and PAGE_OFFSET; NONE, NOT_PAGINATED and null all give false.
	 */
	public static boolean paginated(PaginationStrategy pagination) {
		return (ITEM_OFFSET == pagination) || (PAGE_OFFSET == pagination);
	}
}
