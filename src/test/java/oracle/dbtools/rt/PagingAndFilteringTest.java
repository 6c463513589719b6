/*
 * Calls the static paging and filtering helpers directly: Pagination builds first, previous and
 * next links for a page, Filtering copies a request's query filter into those links, and
 * QueryFiltering rewrites a resource's SQL with the filter's conditions and binds. Requests and
 * resources are interface proxies that answer only the methods named in their handlers and give
 * null for the rest.
 */
package oracle.dbtools.rt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import oracle.dbtools.common.query.ResultRow;
import oracle.dbtools.common.query.ResultRows;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.filtering.Filtering;
import oracle.dbtools.rt.filtering.QueryFiltering;
import oracle.dbtools.rt.paging.Pagination;
import oracle.dbtools.rt.resource.generator.ResourceRequest;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.WebException;

/**
 * The paging and filter rules of queries: the page links of a page and its row range, the links
 * that keep a {@code ?q=} filter, and the query a filter makes.
 */
class PagingAndFilteringTest {

    /**
     * hasRows decides whether the iterator holds one row or none, which the expected results tie
     * to whether a $next link appears.
     */
    static String links(String path, long page, boolean hasRows) {
        ResultRow row = Pagination.hyperlinks(path, page, (hasRows ? List.of(ResultRows.row()) : List.<ResultRow>of()).iterator());
        // A null row means no links at all and is passed on as null.
        return row == null ? null : row.toString();
    }

    @Test
    void aPageLinksToTheFirstPreviousAndNextPages() {
        // Page 2 with limit 5: first drops the page, previous is page 1, next is page 3, and the
        // limit stays in front of the page.
        assertEquals("{$first: emp/?limit=5, $previous: emp/?limit=5&page=1, $next: emp/?limit=5&page=3}",
                links("emp/?page=2&limit=5", 2, true));
        assertEquals("{$first: emp/, $previous: emp/, $next: emp/?page=2}", links("emp/?page=1", 1, true), "page 1 goes back to the first");
        assertEquals("{$first: emp/, $previous: emp/?page=2}", links("emp/?page=3", 3, false), "an empty page is the last");
        // Page 0 has neither a first nor a previous link, only next.
        assertEquals("{$next: emp/?page=1}", links("emp/", 0, true));
        assertNull(links("emp/", 0, false), "an empty first page has no links");
        // rowOffset is page times size plus one, 2 × 25 + 1 = 51; rowCount is (page + 1) times
        // size, 3 × 25 = 75.
        assertEquals(51, Pagination.rowOffset(2, 25), "rows are numbered from 1");
        assertEquals(75, Pagination.rowCount(2, 25), "the last row is in the page");
    }

    static RequestEntity request(String filter) {
        // Only headers is answered, with method GET and the filter under X-APEX-QUERY_FILTER; a
        // null filter is passed on as the header value.
        return (RequestEntity) Proxy.newProxyInstance(RequestEntity.class.getClassLoader(), new Class<?>[] { RequestEntity.class },
                (proxy, method, args) -> method.getName().equals("headers")
                        ? Entities.headers("X-APEX-METHOD", "GET", "X-APEX-QUERY_FILTER", filter) : null);
    }

    static ResourceRequest query(String sql, String filter) {
        // content gives the SQL, request gives the proxied entity, and the inbound values and
        // explicit parameters start empty.
        return (ResourceRequest) Proxy.newProxyInstance(ResourceRequest.class.getClassLoader(), new Class<?>[] { ResourceRequest.class },
                (proxy, method, args) -> switch (method.getName()) {
                    case "content" -> sql;
                    case "request" -> request(filter);
                    case "inboundValues" -> Map.of();
                    case "explicitParameters" -> List.of();
                    default -> null;
                });
    }

    @Test
    void aFilterKeepsToTheLinksAndNarrowsTheQuery() {
        ResultRow row = ResultRows.row(new String[] { "$next", "name" }, new Object[] { "emp/?page=1", "ann" });
        // The filter JSON is URL-encoded and appended as q to the existing link, while the row's
        // other columns are left as they were.
        assertEquals("{$next: emp/?page=1&q=%7B%22dept%22%3A10%7D, name: ann}", Filtering.hyperlinks(request("{\"dept\":10}"), row).toString());
        assertEquals(row, Filtering.hyperlinks(request(null), row), "without a filter the row stays as it is");

        ResourceRequest filtered = QueryFiltering.addFilteringClause(query("select id, name, dept from emp", "{\"dept\":10}"));
        assertEquals("SELECT * FROM (select id, name, dept from emp\n) Q_ WHERE DEPT = :q_1", filtered.content());
        // The bound value appears as 10 under q_1, the name used in the rewritten SQL.
        assertEquals("{q_1=10}", filtered.inboundValues().toString(), "the filter's values are bound");
        // A filter that is not valid JSON comes back as a WebException with status 400.
        assertEquals(400, assertThrows(WebException.class,
                () -> QueryFiltering.addFilteringClause(query("select id from emp", "{dept"))).statusCode().statusCode());
    }
}
