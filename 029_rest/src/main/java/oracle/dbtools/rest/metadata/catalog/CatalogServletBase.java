/*
 * Serves a read-only catalog over HTTP. A subclass supplies the collection query. doGet times the
 * request, binds paging parameters taken from the request, runs the query, and passes the rows and
 * the paging state to the collection resource, which writes the response.
 */
package oracle.dbtools.rest.metadata.catalog;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.stmt.jdbc.BindableQuery;
import oracle.dbtools.common.timing.ExecutionTimer;
import oracle.dbtools.common.timing.ExecutionTiming;
import oracle.dbtools.plugin.api.pagination.PaginationMetadata;
import oracle.dbtools.plugin.api.pagination.PaginationState;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;
import oracle.dbtools.rest.resource.jdbc.JDBCCollectionResource;
import oracle.dbtools.rest.resource.pagination.jdbc.JDBCPagination;

/**
 * A catalog answering GET with the page of its collection query the request asks for, written
 * as a JSON collection.
 */
public abstract class CatalogServletBase extends HttpServletBase {

  private static final long serialVersionUID = 1L;

  /**
   * These fields are transient, which keeps them out of the servlet's serialized form; they are
   * fixed at construction.
   */
  private final transient ExecutionTimer timer;
  private final transient JDBCPagination pagination;
  private final transient PaginationMetadata paging;
  private final transient JDBCCollectionResource resource;

  protected CatalogServletBase(ExecutionTimer timer, JDBCPagination pagination, PaginationMetadata paging,
      JDBCCollectionResource resource) {
    this.timer = timer;
    this.pagination = pagination;
    this.paging = paging;
    this.resource = resource;
  }

  /**
   * The query listing the catalog's entries, paginated as the paging metadata says.
   */
  protected abstract BindableQuery collectionQuery() throws SQLException;

  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {
    // Timing starts before the query is built, so the finally block stops it on every path,
    // including a failure in collectionQuery.
    ExecutionTiming timing = timer.start();
    try (BindableQuery query = collectionQuery()) {
      // The paging state comes from the request before execution and goes to generate, while the
      // bound parameters select the page's rows.
      PaginationState state = pagination.startPagination(request, paging);
      query.bind(pagination.paginationParameters(paging, request));
      try (ResultSet rs = query.executeQuery()) {
        // The nested try-with-resources closes the result set and then the query, after the
        // response has been written.
        resource.generate(request, response, rs, state);
      }
    } catch (SQLException e) {
      // SQL errors from building, binding or running the query surface as a ServletException with
      // the original as its cause.
      throw new ServletException(e);
    } finally {
      timing.stop();
    }
  }
}
