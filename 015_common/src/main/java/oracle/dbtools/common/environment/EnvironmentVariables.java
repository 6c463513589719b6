package oracle.dbtools.common.environment;

/**
 * Access to the environment variables of the process.
 */
public interface EnvironmentVariables {

    /**
     * @return the value of the variable, or null when it is not set
     */
    String getenv(String name);
}
