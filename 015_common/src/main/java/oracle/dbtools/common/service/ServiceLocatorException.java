package oracle.dbtools.common.service;

/**
 * A service could not be made or activated.
 */
public class ServiceLocatorException extends RuntimeException {

    public ServiceLocatorException(final String message, final Throwable cause) {
        // The cause may be null, as for a cyclic reference.
        super(message, cause);
    }

    private static final long serialVersionUID = 1L;
}
