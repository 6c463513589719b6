/*
 * Holds the page offset, item offset and limit of a paging request, with a builder from modify for
 * changed copies.
 */
package oracle.dbtools.plugin.api.pagination;

import java.util.Arrays;
import java.util.List;

public interface PaginationContext {
	public static final String PAGE_OFFSET = "page";

	public static final String ITEM_OFFSET = "offset";

	public static final String LIMIT = "limit";

	/**
	 * Repeats the three constant values as literals, so renaming a constant also means changing
	 * this list.
	 */
	public static final List<String> QUERY_FIELDS = Arrays.asList(new String[] { "page", "offset", "limit" });

	long itemOffset();

	long limit();

	Builder modify();

	long pageOffset();

	public static abstract interface Builder {
		public abstract PaginationContext build();

		public abstract Builder itemOffset(long itemOffset);

		public abstract Builder limit(long limit);

		public abstract Builder pageOffset(long pageOffset);
	}
}
