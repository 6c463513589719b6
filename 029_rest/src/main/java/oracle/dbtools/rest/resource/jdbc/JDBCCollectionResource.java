package oracle.dbtools.rest.resource.jdbc;

import oracle.dbtools.http.errors.ServletResponseException;
import java.io.IOException;
import java.sql.ResultSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.plugin.api.pagination.PaginationState;

/**
 * Writes the rows of a result set as a JSON collection: the items with their links, then the
 * paging properties (hasMore, limit, offset, count) and the collection's links.
 */
public interface JDBCCollectionResource {

    /**
     * In the provider, ignoreFields and keyFields add to what earlier calls gave, and a null
     * Iterable adds nothing.
     */
    public interface Builder {

        JDBCCollectionResource build();

        Builder createHyperLinks(boolean createHyperLinks);

        Builder describedBy(String describedBy);

        Builder editable(boolean editable);

        Builder hasMetadata(boolean hasMetadata);

        Builder ignoreFields(String... ignoreFields);

        Builder ignoreFields(Iterable<String> ignoreFields);

        Builder includeKeyFields(boolean includeKeyFields);

        Builder includeLinks(boolean includeLinks);

        Builder includeResultSetMetadata(boolean includeResultSetMetadata);

        Builder itemFilter(ItemFilter itemFilter);

        Builder keyFields(Iterable<String> keyFields);

        /**
         * The page size reported as the collection's limit; 0 leaves the limit to the pagination
         * state.
         */
        Builder pageSize(long pageSize);

        Builder resourceBundle(String resourceBundle);
    }

    /**
     * Rows are read forward from rs's current position, and the state decides which of them are
     * written. In the provider, SQL errors leave as an undeclared ServletResponseException.
     */
    void generate(HttpServletRequest request, HttpServletResponse response, ResultSet rs, PaginationState state)
            throws IOException;
}
