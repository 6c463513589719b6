package oracle.dbtools.rest.resource.pagination.jdbc;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.plugin.api.pagination.Pagination;
import oracle.dbtools.plugin.api.pagination.PaginationMetadata;

/**
 * Declares JDBC specific pagination operations.
 *
 */
public interface JDBCPagination extends Pagination {

    /**
     * If the specified parameter is not used for pagination.
     * The prepared statement parameter name should be passed,
     * e.g. {limit}, {offset} etc
     *
     * @param name The prepared statement parameter name.
     * @return If the specified parameter is not used for pagination.
     */
    boolean ignore(String name);

    /**
     * Paginate the given SQL {@link Statement}
     * using the specified {@link PaginationMetadata}.
     *
     * @param original The original SQL {@link Statement}.
     * @param meta     The pagination meta data.
     * @return The paginated SQL {@link Statement}.
     */
    Statement paginate(Statement original, PaginationMetadata meta);

    /**
     * Return the pagination parameters for the specified
     * {@link PaginationMetadata} and {@link HttpServletRequest}.
     *
     * @param meta    The pagination meta data.
     * @param request The original HTTP request.
     * @return The pagination parameters for the specified
     * {@link PaginationMetadata} and {@link HttpServletRequest}.
     */
    Map<String, Object> paginationParameters(PaginationMetadata meta, HttpServletRequest request);
}
