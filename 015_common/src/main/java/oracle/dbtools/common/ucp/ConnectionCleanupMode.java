package oracle.dbtools.common.ucp;

/**
 * What happens to a connection when a request is done with it ({@code jdbc.cleanup.mode}).
 */
public enum ConnectionCleanupMode {
    /**
     * The connection goes back to its pool to be used again.
     */
    RECYCLE
}
