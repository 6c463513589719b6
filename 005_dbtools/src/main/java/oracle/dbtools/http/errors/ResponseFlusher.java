/*
 * Flushes a servlet response and logs any IOException, along with the status, method and URI of
 * the request captured at construction. A failure whose direct cause is an IOException with the
 * message "Broken pipe" is logged at FINE, and other failures at WARNING. Errors are logged and
 * never rethrown.
 */
package oracle.dbtools.http.errors;

import java.io.IOException;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.util.Text;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.logging.Log;

class ResponseFlusher {
  private final Log log;
  private final String method;
  private final UriRequest uri;

  /**
   * The method and URI are read up front, so handleIOException needs only the response.
   */
  ResponseFlusher(final Log log, final HttpServletRequest request) {
    this.log = log;
    this.method = request.getMethod();
    this.uri = UriRequest.uriRequest(request);
  }

  void flushBuffer(final HttpServletResponse response) {
    try {
      response.flushBuffer();
    }
    catch (final IOException e) {
      handleIOException(response, e);
    }
  }

  void handleIOException(final HttpServletResponse response, final IOException e) {
    final boolean isBrokenPipe = isBrokenPipe(e);
    // When FINE is disabled, a broken pipe falls through to the WARNING branch and is still logged
    // as a warning.
    if (isBrokenPipe && log.isLoggable(Level.FINE)) {
      final StringBuilder msg = new StringBuilder();
      msg.append("Error occurred when sending response for:\n");
      msg.append(response.getStatus());
      msg.append(' ');
      msg.append(method);
      msg.append(' ');
      // The URI is logged in its ASCII form with HTML escaping applied.
      msg.append(Text.escapeHtml(uri.getURI().toASCIIString()));
      log.fine(msg.toString());
      log.fine(e);
    }
    else if (log.isLoggable(Level.WARNING)) {
      final StringBuilder msg = new StringBuilder();
      msg.append("Error occurred when sending response for:\n");
      msg.append(response.getStatus());
      msg.append(' ');
      msg.append(method);
      msg.append(' ');
      msg.append(Text.escapeHtml(uri.getURI().toASCIIString()));
      log.warning(msg.toString());
      log.warning(e);
    }
  }

  private boolean isBrokenPipe(final IOException e) {
    final Throwable cause = e.getCause();
    // Only the immediate cause is examined, and its message must equal "Broken pipe" exactly.
    if (cause != null && cause instanceof IOException) {
      final String msg = cause.getMessage();
      return "Broken pipe".equals(msg);
    }
    return false;
  }
}
