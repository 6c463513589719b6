/*
 * Drives the pagination provider with requests first passed through the paginated-requests
 * provider, and checks both the row-number binds for the wrapped query and the links of the
 * resulting page. PAGE_OFFSET reads page and limit, ITEM_OFFSET reads offset and limit; both use a
 * resource limit of 25, and the provider caps a requested limit at 100.
 */
package oracle.dbtools.rest.resource.pagination;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.URI;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.resource.pagination.impl.PaginatedRequestsProvider;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.plugin.api.pagination.PaginationMetadata;
import oracle.dbtools.plugin.api.pagination.PaginationState;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.rest.resource.pagination.impl.PaginationMetadataImpl;
import oracle.dbtools.rest.resource.pagination.impl.PaginationProvider;

/**
 * Paging of a query resource: the rows its wrapped query selects for the request's page, offset
 * and limit, and the links of the page, with the request's paging fields taken off as the
 * dispatch's pagination hook takes them.
 */
class PagingRulesTest {

    /**
     * 25 is the resource's own limit, used when the request gives none.
     */
    private static final PaginationMetadata PAGES = new PaginationMetadataImpl(25, PaginationStrategy.PAGE_OFFSET);
    private static final PaginationMetadata ITEMS = new PaginationMetadataImpl(25, PaginationStrategy.ITEM_OFFSET);
    /**
     * 100 is the cap on a limit the request asks for.
     */
    private static final PaginationProvider PAGINATION = new PaginationProvider(100);

    private static HttpServletRequest request(String path) {
        // Builds the request for the path under the base URI, then runs the same modify step the
        // dispatch uses, so the provider sees the request after that step.
        HttpServletRequest request = HttpRequests.getInstance().get(URI.create("http://localhost/ords/"), path);
        return new PaginatedRequestsProvider(HttpRequests.getInstance()).modify(request);
    }

    /** The first and last row numbers the wrapped query selects. */
    private static String rows(PaginationMetadata metadata, String path) {
        // Worked numbers for ITEMS: offset=10&limit=500 caps the limit at 100, giving row_offset
        // 10 + 1 = 11 and row_count 10 + 100 + 2 = 112; offset 2 with limit 2 gives 3 and 6 the
        // same way.
        Map<String, Object> binds = PAGINATION.paginationParameters(metadata, request(path));
        return binds.get("row_offset") + ".." + binds.get("row_count");
    }

    @Test
    void theRowsSelectedHoldThePageAndTheRowPastItWithTheLimitCappedAtTheMaximum() {
        assertEquals("1..3", rows(PAGES, "hr/emp/?limit=2"), "a limit without a page is the first page");
        assertEquals("3..6", rows(PAGES, "hr/emp/?page=1&limit=2"));
        assertEquals("1..4", rows(ITEMS, "hr/emp/?limit=2"), "a limit without an offset starts at the first item");
        assertEquals("3..6", rows(ITEMS, "hr/emp/?offset=2&limit=2"));
        assertEquals("11..112", rows(ITEMS, "hr/emp/?offset=10&limit=500"), "the limit is at most the maximum");
    }

    /** The state of a page after the rows of the result set went through it, as a collection writes them. */
    private static PaginationState page(PaginationMetadata metadata, String path, int rows) {
        PaginationState state = PAGINATION.startPagination(request(path), metadata);
        // Rows are counted from the state's offset; position moves only when showItem accepts the
        // row, and the loop stops once the state reports finished.
        long position = state.offset();
        for (int row = 0; row < rows && !state.finished(); ++row) {
            if (state.showItem(position)) {
                ++position;
            }
        }
        return state;
    }

    @Test
    void linksKeepTheRequestsOwnLimitAndThereIsNoNextPageWithoutTheRowPastIt() {
        // Three rows for a limit of 2 include the row past the page, which is what produces a next
        // link.
        PaginationState page = page(PAGES, "hr/emp/?page=1&limit=2", 3);
        assertEquals("http://localhost/ords/hr/emp/?page=2&limit=2", page.next());
        // The page before page 1 is page 0, written without a page field.
        assertEquals("http://localhost/ords/hr/emp/?limit=2", page.previous());
        assertEquals("http://localhost/ords/hr/emp/?limit=2", page.first());

        PaginationState items = page(ITEMS, "hr/emp/?offset=2&limit=2&q=x", 3);
        // Other query fields such as q stay first, and the paging fields are written after them.
        assertEquals("http://localhost/ords/hr/emp/?q=x&offset=4&limit=2", items.next());
        assertEquals("http://localhost/ords/hr/emp/?q=x&limit=2", items.previous());
        // 26 rows are 25 plus the row past, so the next page starts at 25 + 25 = 50.
        assertEquals("http://localhost/ords/hr/emp/?offset=50", page(ITEMS, "hr/emp/?offset=25", 26).next(),
                "the resource's own limit is not written");
        assertNull(page(ITEMS, "hr/emp/?offset=2&limit=2", 2).next(), "no row past the page");
    }

    @Test
    void aResourceThatIsNotPaginatedRefusesPagingFields() {
        // A NOT_PAGINATED resource rejects a request carrying a limit as a bad request.
        assertThrows(BadRequestException.class, () -> PAGINATION.startPagination(request("hr/emp/?limit=2"),
                new PaginationMetadataImpl(25, PaginationStrategy.NOT_PAGINATED)));
    }
}
