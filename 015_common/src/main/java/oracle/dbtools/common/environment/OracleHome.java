package oracle.dbtools.common.environment;

import java.nio.file.Path;

/**
 * A software installation (home) registered under the {@link OracleBase}.
 */
public interface OracleHome {

    /**
     * @return the name the home is registered under
     */
    String name();

    /**
     * @return the folder of the home
     */
    Path path();

    /**
     * @return true when the home holds database server software
     */
    boolean isDatabaseHome();

    /**
     * @return true for the home named by the {@code ORACLE_HOME} environment variable
     */
    boolean isDefault();

    /**
     * @return the software version of the home, such as {@code 19.0.0}, or null when unknown
     */
    String version();
}
