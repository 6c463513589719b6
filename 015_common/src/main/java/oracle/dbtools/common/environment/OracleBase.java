package oracle.dbtools.common.environment;

import java.nio.file.Path;

/**
 * The base folder of the database software on this host, and the homes registered there.
 */
public interface OracleBase {

    /**
     * @return the base folder, or null when none is configured
     */
    Path path();

    /**
     * @return the homes registered in the central inventory
     */
    Iterable<OracleHome> oracleHomes();
}
