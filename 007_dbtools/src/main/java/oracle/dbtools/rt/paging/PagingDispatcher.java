/*
 * Re-targets read requests whose query string carries a numeric page parameter to the same path
 * without it. The removed offset travels to the handler as the X-APEX-PAGE-OFFSET request header.
 * target returns null for non-reads and whenever the rebuilt path equals the original.
 */
package oracle.dbtools.rt.paging;

import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.common.util.QueryString;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.EntityHeaders;
import oracle.dbtools.rt.web.ReTargetingDispatcher;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.Requests;
import oracle.dbtools.rt.web.ResourceDispatcher;

/**
 * Dispatcher which strips out any unhandled page query parameters
 *
 * Any subsequent handlers which do not recognise the query parameter
 * can use this as the target path for their implementation.
 */
@Service(provides=ResourceDispatcher.class)
public class PagingDispatcher extends ReTargetingDispatcher<PagingDispatcher.PageTarget> {

    class PageTarget extends Target {
        private final long pageOffset;

        PageTarget(String target, long pageOffset) {
            super(target);
            this.pageOffset = pageOffset;
        }
    }

    @Override
    protected PageTarget target(RequestEntity request) {
        if (Requests.isRead(request)) {
            Pair<QueryString, Long> page = Pagination.paginate(request.path());
            if (page != null) {
                String target = page.first().toString();
                // Pagination.paginate strips page only when it parses as a long, so a changed path
                // means a page value was removed; e.g. /emp?page=2 gives target /emp and offset 2.
                if (!request.path().equals(target)) {
                    return new PageTarget(page.first().toString(), page.second());
                }
            }
        }
        return null;
    }

    @Override
    protected EntityHeaders modifyRequestHeaders(PageTarget target, RequestEntity request) {
        // Uses the offset held by the PageTarget that target built for this request.
        return Entities.headers("X-APEX-PAGE-OFFSET", Long.toString(target.pageOffset));
    }

}
