/*
 * Holds optional minimum and maximum version bounds plus a query string, fixed at build time from
 * the Builder, and tests them against the version the JDBC driver reports for a connection. A null
 * bound means no limit, so a condition built with no version setters passes both version checks.
 */
package oracle.dbtools.rest.script.model;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.dbtools.common.utils.Version;

public class ConditionImpl implements Condition {

    private final Version maxVersion;
    private final Version minVersion;
    private final String query;

    private ConditionImpl(Builder builder) {
        maxVersion = builder.maxVersion;
        minVersion = builder.minVersion;
        query = builder.query;
    }

    @Override
    public boolean isValid(Connection conn) throws SQLException {
        // The checks run in this order and stop at the first false, so a failed maximum check
        // skips the minimum check and its metadata lookup.
        return isValidMaxVersion(conn) && isValidMinVersion(conn) && isValidQuery(conn);
    }

    /*
     * TODO - Change to use query
     */
    private boolean isValidQuery(Connection conn) {
        return true;
    }

    private boolean isValidMinVersion(Connection conn) throws SQLException {
        final boolean valid;
        if ( minVersion == null ) {
            valid = true;
        } else {
            // Each bound check asks the connection metadata for the product version again; a
            // SQLException from that call propagates out of isValid.
            final String databaseVersionStr = conn.getMetaData().getDatabaseProductVersion();
            final Version databaseVersion = new Version(databaseVersionStr);

            if ( minVersion.equals(databaseVersion) ) {
                valid = true;
            } else if ( minVersion.compareTo(databaseVersion) <= 0 ) {
                valid = true; // min < db version
            } else {
                valid = false;
            }
        }
        return valid;
    }

    private boolean isValidMaxVersion(Connection conn) throws SQLException {
        final boolean valid;
        if ( maxVersion == null ) {
            valid = true;
        } else {
            final String databaseVersionStr = conn.getMetaData().getDatabaseProductVersion();
            final Version databaseVersion = new Version(databaseVersionStr);
            if ( maxVersion.equals(databaseVersion) ) {
                valid = true;
            } else if ( maxVersion.compareTo(databaseVersion) >= 0 ) {
                valid = true; // max > db version
            } else {
                valid = false;
            }
        }
        return valid;
    }

    public static class Builder implements Condition.Builder {
        Version maxVersion;
        Version minVersion;
        String query;

        @Override
        public Condition build() {
            return new ConditionImpl(this);
        }

        @Override
        public Builder setMinVersion(String minDBVersion) {
            // The string is turned into a Version when it is set, not when the condition is
            // checked.
            minVersion = new Version(minDBVersion);
            return this;
        }

        @Override
        public Builder setMaxVersion(String maxDBVersion) {
            maxVersion = new Version(maxDBVersion);
            return this;
        }

        @Override
        public Builder setQueryTrueIfOneOrMoreRows(String qtoirow) {
            query = qtoirow;
            return this;
        }

    }
}
