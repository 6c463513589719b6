/*
 * Re-wraps an UnauthorizedException as this subclass, keeping it as the cause and copying its
 * challenges and reasons.
 */
package oracle.dbtools.http.errors;

public class PlainUnauthorizedException extends UnauthorizedException {

  private static final long serialVersionUID = 8664937555816686519L;

  public PlainUnauthorizedException(final UnauthorizedException cause) {
    super(cause, cause.challenges(), downcast(cause.reasons()));
  }
}
