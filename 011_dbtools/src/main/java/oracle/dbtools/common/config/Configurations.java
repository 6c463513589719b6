package oracle.dbtools.common.config;

import oracle.dbtools.common.util.HasSize;
import oracle.dbtools.common.util.Lookup;
import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * Provides access to connection configurations.
 *
 *
 */
public interface Configurations extends Lookup<Configuration>, Iterable<String>, HasSize {

    /**
     * Name of the configuration holding default values.
     */
    static final String DEFAULT = "defaults";

    /**
     * Name of the configuration used when none is named.
     */
    static final String DEFAULT_CONFIGURATION = "apex";

    /**
     * Returns the named configuration.
     *
     * @param name The name of the configuration.
     * @return The named configuration, or null if it doesn't exist.
     */
    Configuration get(String name);

    /**
     * Checks for the existence of the named configuration.
     *
     * @param name The name of the configuration.
     * @return True if the configuration exists, otherwise false.
     */
    boolean exists(String name);

}
