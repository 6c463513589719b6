/*
 * Re-targets read requests whose query string carries the filter parameter. target strips that
 * parameter from the path and forwards the request to the stripped path, and modifyRequestHeaders
 * passes the removed value on in the X-APEX-QUERY_FILTER header. Non-read requests get no target.
 */
package oracle.dbtools.rt.filtering;

import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.common.util.QueryString;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.EntityHeaders;
import oracle.dbtools.rt.web.ReTargetingDispatcher;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.Requests;
import oracle.dbtools.rt.web.ResourceDispatcher;

@Service(provides = ResourceDispatcher.class)
public class FilterDispatcher extends ReTargetingDispatcher<FilterDispatcher.FilterTarget> {

	/**
	 * Pairs the stripped path with the filter value removed from it, which modifyRequestHeaders
	 * later sends as a header.
	 */
	class FilterTarget extends Target {

		private final String queryFilter;

		FilterTarget(String target, String queryFilter) {
			super(target);
			this.queryFilter = queryFilter;
		}

	}

	@Override
	protected FilterTarget target(RequestEntity request) {
		if (Requests.isRead(request)) {
			Pair<QueryString, String> filter = extractFilter(request.path());
			if (filter != null) {
				String newPath = filter.first().toString();
				// A path that comes out identical after stripping and re-serialising gets no
				// target.
				if (!request.path().equals(newPath)) {
					return new FilterTarget(newPath, filter.second());
				}
			}
		}
		return null;
	}

	@Override
	protected EntityHeaders modifyRequestHeaders(FilterTarget target, RequestEntity request) {
		return Entities.headers("X-APEX-QUERY_FILTER", target.queryFilter);
	}

	/**
	 * Returns the path with the filter parameter removed, paired with that parameter's value. When
	 * the parameter is absent, the value is null and the parsed query string is returned
	 * unchanged.
	 */
	static Pair<QueryString, String> extractFilter(String path) {
		QueryString existing = QueryString.parse(path);
		QueryString withoutFilter = existing;
		String filter = existing.get(Filtering.filterParameter());
		if (filter != null) {
			withoutFilter = existing.remove(Filtering.filterParameter(), filter);
		}
		return Pair.pair(withoutFilter, filter);
	}
}
