/*
 * Servlet filter that turns a POST whose content type equals the query filter type into a GET,
 * reading the whole request body as text and adding it as the q parameter before passing the
 * rebuilt request down the chain. Every other request goes down the chain unchanged. On either
 * path, an InternalServerException from further down the chain whose cause is a SQLException
 * carrying the invalid-cursor code becomes a BadRequestException if the request has a q or offset
 * parameter. Any other InternalServerException is rethrown as is.
 */
package oracle.dbtools.http.forwarding;

import java.io.BufferedReader;
import java.io.IOException;
import java.sql.SQLException;

import javax.inject.Inject;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.errors.SQLExceptions;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.http.HttpMessages;
import oracle.dbtools.http.HttpMethod;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.filters.HttpFilter;
import oracle.dbtools.http.servlet.FormData;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.http.servlet.HttpServletRequestBuilder;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Rewrites query filter POST requests into GET requests carrying the filter as the <code>q</code>
 * parameter, and reports invalid cursors on filtered or paginated requests as bad requests.
 */
@Priority(ring=3)
@Provides(Filter.class)
public class QueryFilteringRewrite extends HttpFilter {

  private final Log log;
  private final HttpRequests requests;

  @Inject
  QueryFilteringRewrite(Log log, HttpRequests requests) {
    this.log = log;
    this.requests = requests;
  }

  /** Forward the HTTP POST as a HTTP GET for search filtering requests. */
  @Override
  protected void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
    throws IOException, ServletException {

    final String contentType = request.getContentType();
    final String method = request.getMethod();
    // The try wraps both dispatch paths, so rewritten and pass-through requests get the same
    // cursor-error translation.
    try {

      // client will send POST with a query filter body, which must be rewritten to GET
      if ("POST".equals(method) && !NullOrEmpty.nullOrEmpty(contentType)
          && ContentTypes.QUERY_FILTER.equals(contentType)) {
        // The builder starts from the incoming request; only the method is switched to GET and the
        // q parameter added.
        HttpServletRequestBuilder requestBuilder = requests.modify(request);
        requestBuilder = requestBuilder.method(HttpMethod.GET.method());

        BufferedReader body = request.getReader();
        // StreamCopy.string drains the whole reader into one string, so the full filter body
        // becomes the q value.
        String bodyStr = StreamCopy.string(body);
        requestBuilder.addParameter("q", bodyStr);
        HttpServletRequest forwardedRequest = requestBuilder
                .build();
        chain.doFilter(forwardedRequest, response);
        // Returning here keeps the request from being dispatched a second time by the pass-through
        // call below.
        return;
      }

      // No filters to rewrite
      chain.doFilter(request, response);
    } catch (InternalServerException e) {
      // Only SQL causes are translated; an InternalServerException with any other cause, or none,
      // goes to the outer rethrow.
      if (e.getCause() instanceof SQLException) {
        SQLException exception = (SQLException) e.getCause();

        final boolean isInvalidCursor = SQLExceptions.getErrorCode(exception) == INVALID_CURSOR_CODE;
        final boolean isFiltered = request.getParameter("q") != null;
        final boolean isPaginated = request.getParameter("offset") != null;
        // Example: an invalid-cursor error on a GET with offset=25 becomes a bad request whose
        // reason names the body, while the same error on a request with neither q nor offset is
        // rethrown unchanged.
        if (isInvalidCursor && (isFiltered || isPaginated)) {
          throw new BadRequestException(exception, Reason.reason("body", new TranslatableMessage(HttpMessages.class,
            "InvalidCursorError",
            "The provided token is expired, revoked, malformed, or invalid for other reasons")));
        } else {
          throw e;
        }
      } else {
        throw e;
      }
    }
  }

  private static final FormData FORM_DATA = new FormData();
  /**
   * Vendor error code compared with the code SQLExceptions extracts from the cause.
   */
  private static final int INVALID_CURSOR_CODE = 22902;
}
