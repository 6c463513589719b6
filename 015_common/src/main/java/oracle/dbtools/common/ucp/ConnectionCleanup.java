package oracle.dbtools.common.ucp;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.dbtools.plugin.api.logging.Log;

/**
 * Releases a connection a request has finished with; failures are logged, not thrown, so they
 * never hide the outcome of the request.
 */
public class ConnectionCleanup {

    /**
     * @param rollback whether work not committed is rolled back before the connection is released
     */
    public ConnectionCleanup(final Log log, final boolean rollback) {
        this.log = log;
        this.rollback = rollback;
    }

    public void cleanup(final Connection conn) {
        if (conn == null) {
            return;
        }
        try {
            // Rollback is skipped on a closed connection and under auto-commit, where there is
            // nothing pending to roll back.
            if (rollback && !conn.isClosed() && !conn.getAutoCommit()) {
                conn.rollback();
            }
        } catch (final SQLException e) {
            // Failures are logged at fine level only.
            log.fine(e);
        }
        // This runs in its own try, so the connection is closed even when the rollback failed.
        try {
            Connections.getInstance().close(conn);
        } catch (final SQLException e) {
            log.fine(e);
        }
    }

    private final Log log;
    private final boolean rollback;
}
