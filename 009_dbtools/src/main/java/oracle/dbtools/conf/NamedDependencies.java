/*
 * Holds the shared names used to register and look up the configuration folder, secrets folder and
 * configuration URI.
 */
package oracle.dbtools.conf;

public interface NamedDependencies {

    String CONFIGURATION_FOLDER = "conf-folder";
    String SECRETS_FOLDER = "secrets-folder";

    // HTTP Uri for configuration
    String CONFIGURATION_URI = "conf-uri";

}
