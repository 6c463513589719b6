/*
 * Describes a page of results by its offset and size; NOT_PAGINATED reports offset -1 and size 0.
 */
package oracle.dbtools.common.query;

public interface Paginated {
	long pageOffset();

	long pageSize();

	Paginated NOT_PAGINATED = new Paginated() {
		public long pageOffset() {
			return -1;
		}

		public long pageSize() {
			return 0;
		}

		@Override
		public String toString() {
		    return "not paginated";
		}
	};
}
