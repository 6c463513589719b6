/*
 * Holds the plugin's shared string constants: its name, configuration property keys, the default
 * request reason, and a file permission string.
 */
package oracle.dbtools.dbapi;

public interface DBAPIConstants 
{	
    // Name of DBAPI plugin
    String PLUGIN_NAME = "ords-db-api";

    // Configuration settings
    String DISABLE_MGMT_SRV_PROPERTY_NAME = "database.api.management.services.disabled";
    String ENABLED_PROPERTY = "database.api.enabled";
    String ADMIN_PROPERTY = "database.api.admin.enabled";

    // Miscellaneous
    String REASON_REQUEST = "request";
    String REASON_REQUEST_DEFAULT = "Invalid request parameters";
    /**
     * In POSIX notation, the owner can read and write, the group can read, and others have no
     * access.
     */
    String DEFAULT_FILE_PERMISSIONS = "rw-r-----";
}
