/*
 * Replaces the request with a pagination-aware version when three conditions hold: the method is a
 * read, the target's metadata marks it paginated, and PaginatedRequests reports pagination on the
 * request. Otherwise the original request continues down the chain.
 */
package oracle.dbtools.http.dispatch.hooks;

import java.io.IOException;

import javax.inject.Inject;
import javax.servlet.Servlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.http.HttpMethod;
import oracle.dbtools.http.dispatch.HasCommonMetaData;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.http.resource.pagination.PaginatedRequests;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides
@Priority(DispatchHookOrder.PAGINATION)
public class PaginationDispatchHook extends DispatchHookBase implements DispatchHook {
	private final PaginatedRequests pagination;

	@Inject
	PaginationDispatchHook(PaginatedRequests pagination) {
		this.pagination = pagination;
	}

	@Override
	public HttpServletRequest before(Servlet servlet, HttpServletRequest request, HttpServletResponse response) throws ServletResponseException, IOException {
		DispatchScore score = this.score(request);
		// The conditions are evaluated left to right and stop at the first false one, so
		// hasPagination is consulted only for paginated reads.
		return HttpMethod.isRead(request.getMethod()) && this.isPaginated(score) && this.pagination.hasPagination(request) ? this.pagination.modify(request) : request;
	}

	private boolean isPaginated(DispatchScore score) {
		// Scores without common metadata are never paginated.
		return score instanceof HasCommonMetaData ? ((HasCommonMetaData)score).common().paginated() : false;
	}
}
