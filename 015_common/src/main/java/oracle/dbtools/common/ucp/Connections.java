package oracle.dbtools.common.ucp;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Set;

import javax.inject.Inject;

import oracle.dbtools.common.concurrent.RetryStrategy;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.ucp.ConnectionLabelingCallback;

/**
 * Hands pooled connections back, and configures the pools' connections by label.
 */
@Provides
public class Connections {

    @Inject
    public Connections() {
    }

    public static Connections getInstance() {
        return INSTANCE;
    }

    /**
     * Give the connection back to its pool: work not committed is rolled back first, so the next
     * user does not see it.
     */
    public void close(final Connection conn) throws SQLException {
        // Null or already closed connections are ignored.
        if (conn == null || conn.isClosed()) {
            return;
        }
        try {
            if (!conn.getAutoCommit()) {
                conn.rollback();
            }
        } finally {
            conn.close();
        }
    }

    /**
     * The labeling callback of a pool: a connection asked for with the label {@value #SCHEMA} is
     * switched to that schema (retried as the strategy says), unless the schema is one of
     * {@code blackList} (upper case names), which may not be used that way.
     */
    public ConnectionLabelingCallback callback(final RetryStrategy retries, final Set<String> blackList) {
        return new ConnectionLabelingCallback() {
            @Override
            public int cost(final Properties requestedLabels, final Properties currentLabels) {
                // An exact label match costs nothing; any other connection costs 1, so every
                // reconfiguration counts as equally expensive.
                return requestedLabels.equals(currentLabels) ? 0 : 1;
            }

            @Override
            public boolean configure(final Properties requestedLabels, final Object connection) {
                final String schema = requestedLabels.getProperty(SCHEMA);
                // Without a schema label, any connection is accepted as it is.
                if (schema == null) {
                    return true;
                }
                // Upper-casing the label makes the block list match regardless of case. A blocked
                // schema returns false, so the connection is not configured.
                if (blackList.contains(schema.toUpperCase())) {
                    return false;
                }
                try {
                    retries.execute(() -> {
                        ((Connection) connection).setSchema(schema);
                        return null;
                    });
                    return true;
                } catch (final Exception e) {
                    return false;
                }
            }
        };
    }

    /**
     * The label naming the schema a connection is to work in.
     */
    public static final String SCHEMA = "schema";

    /**
     * getInstance() returns this shared instance, which is separate from any instance made by
     * injection.
     */
    private static final Connections INSTANCE = new Connections();
}
