package oracle.dbtools.common.service;

/**
 * Thrown by a service's {@code activate} method when the service must not be used (for example
 * because the feature it serves is disabled); the {@link ServiceLocator} then leaves it out.
 */
public class NotAvailableException extends RuntimeException {

    public NotAvailableException(final Class<?> service) {
        // The message names the service class; a null class throws NullPointerException.
        super("Service not available: " + service.getName());
    }

    private static final long serialVersionUID = 1L;
}
