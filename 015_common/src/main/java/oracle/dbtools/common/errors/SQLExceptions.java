package oracle.dbtools.common.errors;

import java.sql.SQLException;

import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.ucp.UniversalConnectionPoolException;

/**
 * Helper methods to deal with {@link SQLException}.
 *
 */
public class SQLExceptions {

    /**
     * Get the underlying error code, suitable for tests such as {@code switch}.
     * 
     * @param e
     *            to dig into.
     * @return error
     */
    static public int getErrorCode(SQLException e) {
        int errorCode = e.getErrorCode();
        // A recursive error carries the underlying error only in its message text, so the code is
        // taken from there.
        if (RECURSIVE_SQL_ERROR == errorCode) {
            return recursiveErrorCause(e);
        } else {
            Throwable cause = e.getCause();
            // Only the direct cause is checked for a pool exception. Deeper pool exceptions are
            // not unwrapped.
            if (cause instanceof UniversalConnectionPoolException) {
                Throwable rootCause = getSQLExceptionRootCause(cause);
                if (rootCause instanceof SQLException) {
                    // Recursing means a recursive error found under the pool exception is also
                    // parsed from its message.
                    return getErrorCode((SQLException) rootCause);
                }
            }

        }

        return errorCode;
    }

    /**
     * Find recursively the root cause of a {@link Throwable} instance, looking for a {@link SQLException}
     * 
     * @param throwable
     *            to dig into.
     * @return the {@link Throwable} root cause
     */
    static public Throwable getSQLExceptionRootCause(Throwable throwable) {
        // Returns the first SQLException found walking down the cause chain, not necessarily the
        // deepest one. Returns null if there is none.
        Throwable cause = throwable.getCause();
        if (cause instanceof SQLException) {
            return cause;
        } else if (cause == null) {
            return null;
        } else {
            return getSQLExceptionRootCause(cause);
        }
    }

    /**
     * Extract the error code of the first non-recursive Oracle error named in the message of a recursive SQL error.
     * 
     * @param e
     *            {@link SQLException} to get the recursive error code from
     * @return the SQL recursive error code if there's any or just the {@code e}'s error code
     */
    static private int recursiveErrorCause(SQLException e) {
        String msg = e.getMessage();
        // The first occurrence that is not a recursive error is used so the underlying error wins
        // over any backtrace lines that follow, e.g. "ORA-00604: ... ORA-20001: text" yields 20001.
        String recursivePrefix = ORA_CODE_PREFIX + String.format("%05d", RECURSIVE_SQL_ERROR);
        int oraCode = msg.indexOf(ORA_CODE_PREFIX);
        while (oraCode != -1 && msg.startsWith(recursivePrefix, oraCode)) {
            oraCode = msg.indexOf(ORA_CODE_PREFIX, oraCode + 1);
        }
        if (oraCode == -1) {
            return e.getErrorCode();
        }
        int colon = msg.indexOf(':', oraCode);
        if (colon == -1) {
            return e.getErrorCode();
        }
        // The text between the prefix and the next colon, e.g. "20001".
        String value = msg.substring(oraCode + ORA_CODE_PREFIX.length(), colon);
        int errorCode = PrimitiveTypes.valueOf(value, Integer.class);

        return errorCode;
    }

    /**
     * SQL recursive error code, i.e. 604.
     */
    static private final int RECURSIVE_SQL_ERROR = 604;

    /**
     * Prefix of an Oracle error code
     */
    static private final String ORA_CODE_PREFIX = "ORA-";
}
