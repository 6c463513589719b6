/* Stand-in for the maker's SQL tools version tracker: tells whether a database version reaches a given release. */
package oracle.dbtools.db;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.dbtools.common.utils.Version;

/**
 * Compares database versions with a release.
 */
public final class VersionTracker {

    private VersionTracker() {
    }

    /**
     * @param version    the version text, such as {@code 19.0.0}; when null, the version the connection's
     *                   database reports is taken
     * @param connection the connection to ask when no version text is given; may be null
     * @param minimum    the release to reach
     * @return true when the version is the minimum or later; false when no version is known
     */
    public static boolean checkVersion(final String version, final Connection connection, final Version minimum) {
        String text = version;
        if (text == null && connection != null) {
            try {
                text = connection.getMetaData().getDatabaseProductVersion();
            } catch (final SQLException e) {
                text = null;
            }
        }
        if (text == null) {
            return false;
        }
        return new Version(text).compareTo(minimum) >= 0;
    }
}
