/*
 * Builds pagination state for a request and exposes the maximum limit.
 */
package oracle.dbtools.plugin.api.pagination;

import javax.servlet.http.HttpServletRequest;

public interface Pagination {

	PaginationState startPagination(HttpServletRequest request, PaginationMetadata fields);

	long maximumLimit();
}
