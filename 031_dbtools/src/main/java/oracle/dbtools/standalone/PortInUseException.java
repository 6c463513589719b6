package oracle.dbtools.standalone;

/**
 * Thrown when the port the server is to listen on is already taken on its host.
 */
public class PortInUseException extends StandaloneException {

    PortInUseException(final String host, final int port) {
        // The host and the port, as text, are the message arguments, in that order, with no cause.
        super(StandaloneMessages.ERR_HOST_PORT_IN_USE, null, host, String.valueOf(port));
    }

    private static final long serialVersionUID = 2207398561054339160L;

}
