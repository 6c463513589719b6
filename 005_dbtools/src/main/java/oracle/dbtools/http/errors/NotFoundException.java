/*
 * Represents an HTTP 404 Not Found outcome as an exception that carries reasons. Every constructor
 * chains down to the one taking a log level, a cause and an Iterable of reasons, which passes
 * status 404 to ServletResponseException. Constructors given no level use USER_ERROR.
 */
package oracle.dbtools.http.errors;

import java.util.logging.Level;

import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.util.Iterables;

/**
 * Thrown when a resource can not be found. This might be a normal outcome for a number of reasons.
 *
 */
public class NotFoundException extends ServletResponseException {

  private static final long serialVersionUID = 3035453602619576550L;

  public NotFoundException(final Reason... reasons) {
    this(USER_ERROR, null, reasons);
  }

  public NotFoundException(final Throwable cause, final Iterable<Reason> reasons) {
    this(USER_ERROR, cause, reasons);
  }

  public NotFoundException(final Throwable cause, final Reason... reasons) {
    // The varargs are turned into an Iterable so that this call reaches the level-less Iterable
    // constructor, and through it USER_ERROR.
    this(cause, Iterables.iterable(reasons));
  }
  
  public NotFoundException(final Level logLevel, final Reason... reasons) {
    this(logLevel, null, reasons);
  }

  public NotFoundException(final Level logLevel, final Throwable cause, final Iterable<Reason> reasons) {
    super(HttpServletResponse.SC_NOT_FOUND, logLevel, cause, reasons);
  }

  public NotFoundException(final Level logLevel, final Throwable cause, final Reason... reasons) {
    this(logLevel, cause, Iterables.iterable(reasons));
  }
}
