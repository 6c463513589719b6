package oracle.dbtools.rt.filtering;

import oracle.dbtools.rt.entity.EntityHeader;
import oracle.dbtools.rt.resource.generator.ResourceRequest;

public class QueryFiltering {

    /*
     * Wraps the request in a filtered request when a query filter header is present
     */
    public static ResourceRequest addFilteringClause(ResourceRequest request) {
        if (hasQueryFilter(request))
            return new FilteredRequest(request);
        else
            return request;
    }

    private static boolean hasQueryFilter(ResourceRequest request) {
        EntityHeader queryFilter = request.request().headers().header("X-APEX-QUERY_FILTER");
        return (queryFilter != null);
    }
}
