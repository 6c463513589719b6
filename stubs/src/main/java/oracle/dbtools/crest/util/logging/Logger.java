/* Stand-in for the maker's data modeler logger: a small working replacement over java.util.logging. */
package oracle.dbtools.crest.util.logging;

import java.util.logging.Level;

/**
 * The data modeler's log.
 */
public final class Logger {

    private static final java.util.logging.Logger LOG = java.util.logging.Logger.getLogger("oracle.dbtools.crest");

    private Logger() {
    }

    /** Logs an error with its stack trace. */
    public static void error(Throwable error) {
        LOG.log(Level.SEVERE, String.valueOf(error.getMessage()), error);
    }
}
