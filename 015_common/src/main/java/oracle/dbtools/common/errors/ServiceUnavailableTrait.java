package oracle.dbtools.common.errors;

/**
 * Marks an error that means a service (such as a database pool) cannot be used at present.
 */
public interface ServiceUnavailableTrait {

    /**
     * @return why the service is unavailable
     */
    ServiceUnavailableError error();
}
