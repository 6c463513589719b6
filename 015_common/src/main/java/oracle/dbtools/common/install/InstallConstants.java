package oracle.dbtools.common.install;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Names of the installation parameters saved in the installer's parameter file.
 */
public abstract class InstallConstants {

    private InstallConstants() {
        // Utility class
    }

    /**
     * The parameters saved to the parameter file, in the order they are written.
     */
    public static final Set<String> INSTALL_PARAM_SET = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(
            "db.hostname", "db.port", "db.servicename", "db.sid", "db.username", "db.tnsAliasName", "db.tnsDirectory",
            "db.customURL", "db.connectionType", "schema.tablespace.default", "schema.tablespace.temp",
            "user.tablespace.default", "user.tablespace.temp", "ords.schema.password", "user.public.password",
            "user.apex.listener.password", "user.apex.restpublic.password", "plsql.gateway.add", "plsql.gateway.mode",
            "rest.services.apex.add", "rest.services.ords.add", "feature.sdw", "restEnabledSql.active",
            "database.api.enabled", "standalone.mode", "pdb.exclude", "pdb.open.asneeded", "use.pdbname",
            "sys.user", "log.folder", "use.oraclescript.param", "pdb.disable.lockdown")));

    /**
     * The parameters that may be left empty; an empty one is not written.
     */
    public static final Set<String> INSTALL_PARAM_OPTIONAL = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(
            "db.servicename", "db.sid", "db.tnsAliasName", "db.tnsDirectory", "db.customURL", "db.connectionType",
            "user.tablespace.default", "user.tablespace.temp", "user.apex.listener.password",
            "user.apex.restpublic.password", "plsql.gateway.mode", "feature.sdw", "restEnabledSql.active",
            "database.api.enabled", "pdb.exclude", "pdb.open.asneeded", "use.pdbname", "log.folder",
            "pdb.disable.lockdown")));
}
