package oracle.dbtools.rt.paging;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.dbtools.common.query.ResultRow;
import oracle.dbtools.common.query.ResultRows;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.StatementBuilder;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.common.util.QueryString;
import oracle.dbtools.rt.resource.generator.ResourceRequest;
import oracle.dbtools.rt.web.Requests;

/**
 * Provides common paging support
 * <p>
 * The {@link #autoPaginate(ResourceRequest)} method can add auto-pagination to
 * any resource unless its statement already uses one of the
 * {@code row_offset}, {@code row_count}, {@code page_offset} or
 * {@code page_size} parameters.
 */
public abstract class Pagination {

    private Pagination() {
        // not constructed
    }

    /**
     * Returns a {@link ResourceRequest} that automatically paginates the target
     * resource if needed.
     * <p>
     *
     * The paginated {@link ResourceRequest} wraps the target request and generates
     * SQL equivalent to the following SQL expression:
     * <pre>
     * select * from (
     * select q_.* , row_number() over (order by 1) {rn} from (
     * SQL-FROM-TARGET
     * ) q_
     * ) where {rn} between :row_offset and :row_count
     * </pre>
     *
     * Auto pagination is used when the request is a read, the items per page
     * is greater than 0 and the target statement does not do its own
     * pagination.
     *
     * <p>
     * Giving an items per page value of 0 turns auto-pagination off.
     *
     * @param request The target request.
     * @return The target resource with auto-pagination added if needed. Otherwise
     *         the target request itself.
     */
    public static ResourceRequest autoPaginate(ResourceRequest request) {
        if (needsPagination(request)) {
            return new AutoPaginatedResource(request);
        }
        return request;
    }

    private static boolean needsPagination(ResourceRequest request) {
        // Only reads are paginated, and an items per page value of 0 or less turns pagination off.
        if (Requests.isRead(request.request()) &&
                (request.itemsPerPage() > 0) &&
                !hasExplicitPagination(request)) {
            return true;
        }
        return false;
    }

    private static boolean hasExplicitPagination(ResourceRequest request) {
        // Any one of these parameters in the target SQL means it pages itself, so wrapping it
        // again would page twice.
        Statement stmt = StatementBuilder.query(request.content());
        return containsParameter(stmt, "row_offset", "row_count", "page_offset", "page_size");
    }

    /**
     * Statement.parameter is taken to throw IllegalArgumentException when the name is absent, so
     * that exception counts as "not found" and the search moves on to the next name.
     */
    private static boolean containsParameter(Statement stmt, String...parameters) {
        for (String parameter : parameters) {
            try {
                stmt.parameter(parameter);
                return true;
            } catch (IllegalArgumentException e) {
                // continue
            }
        }
        return false;
    }

    /**
     * Generates the response attributes for hyper links if appropriate for the
     * target resource.
     *
     * @param path The request path.
     * @param pageOffset The requested page offset.
     * @param rows The paginated result set rows.
     * @return Attributes containing hyperlinks appropriate for the current page.
     */
    public static ResultRow hyperlinks(String path, long pageOffset, Iterator<ResultRow> rows) {
        // A page offset of -1 or a null row iterator means the response is not paginated, so no
        // links are produced.
        if (pageOffset != -1 && rows != null) {
            boolean hasRows = rows.hasNext();
            Pair<QueryString,Long> page = paginate(path);
            if (page == null) {
                // The target request isn't paginatable
                return null;
            }
            QueryString target = page.first();
            // The first page with no rows needs no links at all.
            if (!hasRows && pageOffset == 0) {
                return null;
            }
            List<ResultRows.ResultColumn> columns = new ArrayList<>();
            // $first is the target path with the page parameter removed, which stands for page 0.
            if (pageOffset > 0) {
                String previous = target.toString();
                columns.add(ResultRows.column("$first", previous));
                // On page 1 the previous page is page 0, so $previous keeps the same path as
                // $first.
                if (pageOffset > 1) {
                    previous = target.replace(pageParameter(), Long.toString(pageOffset-1)).toString();
                }
                columns.add(ResultRows.column("$previous", previous));
            }
            // $next is offered whenever the current page returned any rows, so an empty page is
            // the only sign of the end.
            if (hasRows) {
                String next = target.replace(pageParameter(), Long.toString(pageOffset+1)).toString();
                columns.add(ResultRows.column("$next", next));
            }
            return ResultRows.row(columns);
        } else {
            return null;
        }
    }

    /**
     * Splits the path into the query string without its page parameter and the page offset. A
     * missing page parameter gives offset 0, as does one that is not a whole number, and in both
     * cases the path is returned unchanged. This method never returns null.
     */
    static Pair<QueryString,Long> paginate(String path) {
        QueryString existing = QueryString.parse(path);
        QueryString withoutPage = existing;
        String page = (String) existing.get(pageParameter());
        long pageOffset = 0;
        if (page != null) {
            Long value = toLong(page);
            if (value != null) {
                withoutPage = existing.remove(pageParameter(),page);
                pageOffset = value;
            }
        }
        return Pair.pair(withoutPage, pageOffset);
    }

    private static Long toLong(String page) {
        try {
            Long value = (Long)PrimitiveTypes.valueOf(page, Long.class);
            return value;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String pageParameter() {
        return "page";
    }

    /**
     * Returns the row offset given the current page offset and items per page.
     *
     * Row offset numbering in SQL begins with 1.
     *
     * @param pageOffset The page offset
     * @param itemsPerPage The items per page
     * @return The row offset
     */
    public static long rowOffset(long pageOffset, long itemsPerPage) {
        // Offsets are 1-based for SQL row_number, so page 0 with 25 items gives 1 and page 2 gives
        // 51.
        return 1 + pageOffset * itemsPerPage;
    }

    /**
     * Returns the row count given the current page offset and items per page.
     *
     * @param pageOffset The page offset
     * @param itemsPerPage The items per page
     * @return The row count
     */
    public static long rowCount(long pageOffset, long itemsPerPage) {
        // The bound is inclusive, so page 2 with 25 items gives 51 + 25 - 1 = 75, and the range
        // 51..75 holds exactly 25 rows.
        long rowOffset = Pagination.rowOffset(pageOffset, itemsPerPage);
        long rowCount = rowOffset + itemsPerPage - 1;
        return rowCount;
    }

}
