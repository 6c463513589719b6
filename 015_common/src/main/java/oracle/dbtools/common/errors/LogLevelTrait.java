package oracle.dbtools.common.errors;

import java.util.logging.Level;

/**
 * Suggested log level for a class hierarchy
 *
 */
public interface LogLevelTrait {

    /**
     * The log level to use when handling.
     * 
     * @return log level, may be null to keep default.
     */
    Level logLevel();
}
