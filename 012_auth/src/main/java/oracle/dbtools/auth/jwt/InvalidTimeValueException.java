package oracle.dbtools.auth.jwt;

/**
 * An exception which indicates that the JSON Web Token is using time value parameters
 * which are unacceptable according to the application's policy.
 */
public class InvalidTimeValueException extends RuntimeException {
    /**
     * Class version identifier.
     */
    private static final long serialVersionUID = -67179838364232247L;
}
