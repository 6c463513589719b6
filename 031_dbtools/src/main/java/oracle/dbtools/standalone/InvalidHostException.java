/*
 * Reports a host name that could not be resolved, passing the message key ERR_HOST_UNKNOWN, the
 * cause and the host to StandaloneException.
 */
package oracle.dbtools.standalone;

import java.net.UnknownHostException;

/**
 * Thrown when a host cannot be retrieved.
 */
public class InvalidHostException extends StandaloneException {

    public InvalidHostException(final String httpHost, final UnknownHostException e) {
        super("ERR_HOST_UNKNOWN", e, httpHost);
    }

    private static final long serialVersionUID = -5681755754824942010L;

}
