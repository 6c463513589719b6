/*
 * Collects database connection settings, either into installParams alone (when no configurations
 * are given) or also into a named configuration. dbConnConfig gets the connection type from
 * getConnType, which uses the console or the db.connectionType parameter and defaults to basic. It
 * then dispatches to basicConn, tnsConn or customUrlConn. Each handler removes the keys of the
 * other two types from both the configuration builder and installParams, fills its own keys
 * through SetupUtils.settingValue, and records db.connectionType. updateConfsDBConn reruns the
 * same handlers in silent mode for the _pu, _al and _rt pools, passing each result into the next
 * call.
 */
package oracle.dbtools.installer.config;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import oracle.dbtools.common.config.Configurations;
import oracle.dbtools.common.config.ConfigurationsBuilder;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.util.Console;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.raptor.utils.TCPTNSEntry;
import oracle.dbtools.raptor.utils.TNSHelper;

/** Sets the database connection Configuration values. This is only the database configuration parameters.
 */
public class SetupDBConn {
    /**
     * Passes null configurations and a null name, so the handlers work on installParams with null
     * builders and return null, and that result is discarded.
     */
    public static void databaseConf(Console console, Map<String,String> installParams, boolean silentMode)
                    throws InstallerException
    {
        new SetupDBConn().dbConnConfig(console, null, null, installParams, silentMode);
    }

    public static Configurations databaseConf(Console console, Configurations existing, String confName,
                    Map<String,String> installParams, boolean silentMode) throws InstallerException
    {
        return new SetupDBConn().dbConnConfig(console, existing, confName, installParams, silentMode);
    }

    /**
     * The connection type is not prompted for here; updateDatabaseConnection reads it from
     * installParams and calls each handler with silentMode true.
     */
    public static Configurations updateConfsDBConn(Console console, Configurations existing, String confName,
                                                    Map<String,String> installParams) throws InstallerException
    {
        return new SetupDBConn().updateConfsDBConnection(console, existing, confName, installParams);
    }

    private Configurations dbConnConfig(Console console, Configurations existing, String confName,
                    Map<String,String> installParams, boolean silentMode) throws InstallerException
    {
        String connType = getConnType(console, installParams, silentMode);
        // The comparisons are exact, so a type such as "TNS" ends in ERR_INVALID_PARAM_VALUE.
        if("basic".equals(connType))
            return basicConn(console, existing, confName, installParams, silentMode);
        else if("tns".equals(connType))
            return tnsConn(console, existing, confName, installParams, silentMode);
        else if("customurl".equals(connType))
            return customUrlConn(console, existing, confName, installParams, silentMode);
        else
            throw new InstallerException(SetupMessages.format("ERR_INVALID_PARAM_VALUE", "db.connectionType", connType));
    }

    private String getConnType(Console console, Map<String,String> installParams, boolean silentMode)
                    throws InstallerException
    {
        String connType = null;

        // An absent key defaults to basic.
        if(!installParams.containsKey("db.connectionType")) {
            connType = "basic";
        } else {
            connType = installParams.get("db.connectionType");
        }

        // Interactive mode with a console lets the answer override the parameter, and an answer
        // other than 1, 2 or 3 keeps the parameter or default value; the result is written back to
        // installParams. Silent mode only validates the value, and interactive mode without a
        // console throws ERR_NO_CONSOLE.
        boolean prompt = (!silentMode && console != null);
        if (prompt) {
            String choice = PROMPT_CONN_TYPE.prompt(console);

            if (choice.equals("1")) {
                connType = "basic";
            } else if (choice.equals("2")) {
                connType = "tns";
            } else if (choice.equals("3")) {
                connType = "customurl";
            }

            installParams.put("db.connectionType", connType);
        } else if (silentMode) {
            if (!(connType.equals("basic") || connType.equals("tns") || connType.equals("customurl"))) {
                throw new InstallerException(SetupMessages.format("ERR_PARAM_INVALID_VALUE", "db.connectionType", connType));
            }
        } else {
            throw new InstallerException(SetupMessages.getString("ERR_NO_CONSOLE"));
        }

        return connType;
    }

    private Configurations basicConn(Console console, Configurations existing, String confName,
                    Map<String,String> installParams, boolean silentMode) throws InstallerException
    {

        // With no existing configurations both builders stay null, conf is passed as null to
        // SetupUtils.settingValue, and the method returns null.
        ConfigurationBuilder defaults = (existing != null) ? ConfigurationBuilder.defaults(existing) : null;
        ConfigurationBuilder conf = (existing != null) ? ConfigurationBuilder.builder(defaults, existing, confName) : null;

        // The keys of the tns and customurl types are dropped, so switching to basic leaves none
        // of them in this configuration.
        if(conf != null)
        {
            conf.remove("db.connectionType");
            conf.remove("db.tnsAliasName");
            conf.remove("db.tnsDirectory");
            conf.remove("db.customURL");
        }

        SetupUtils.settingValue(console, conf, installParams, "db.hostname",
                        PROMPT_HOST, silentMode);
        SetupUtils.settingValue(console, conf, installParams, "db.port",
                        PROMPT_PORT, silentMode);

        // Service name and SID are exclusive: sidOrServiceName keeps one of them and removes the
        // other from installParams.
        sidOrServiceName(console, conf, installParams, silentMode);
        // The same cleanup in installParams, so the parameter map also ends up holding only basic
        // keys.
        installParams.remove("db.tnsAliasName");
        installParams.remove("db.tnsDirectory");
        installParams.remove("db.customURL");

        if (existing != null) {
            // db.connectionType is added after its earlier removal, so it reads basic even if the
            // configuration said tns before.
            conf.add("db.connectionType","basic");

            ConfigurationsBuilder cb =
                    ConfigurationsBuilder.builder(existing);

            // The defaults and the named configuration are both stored back into a builder seeded
            // from the existing configurations.
            cb.configuration("defaults", defaults.build());
            cb.configuration(confName, conf.build());
            Configurations basicConfs = cb.build();
            return basicConfs;
        }
        return null;
    }

    private void sidOrServiceName(Console console, ConfigurationBuilder conf, Map<String,String> installParams,
                    boolean silentMode) throws InstallerException
    {
        // Asking which to use needs a console and either interactive mode or a request from
        // SetupUtils.promptForMissingParam over both keys; interactive mode without a console
        // throws ERR_NO_CONSOLE.
        boolean prompt = (!silentMode ||
                SetupUtils.promptForMissingParam(installParams, "db.servicename", "db.sid")) && console != null;
        // Service name is the default: any interactive answer other than "2" keeps it.
        boolean useServiceName = true;
        if(prompt) {
            final String choice = PROMPT_SRVC_OR_SID.prompt(console);
            if (choice.equals("1")) {
                useServiceName = true;
            } else if (choice.equals("2")) {
                useServiceName = false;
            }
        } else {
            if(!silentMode)
                throw new InstallerException(SetupMessages.getString("ERR_NO_CONSOLE"));

            // Silent mode prefers db.servicename and falls back to db.sid only when the service
            // name is empty. With both empty it throws ERR_MISSING_PARAM naming ERR_CONN_SRVC_SID;
            // for example, an empty service name with sid "xe" selects SID.
            if(NullOrEmpty.nullOrEmpty(installParams.get("db.servicename")))
            {
                if(NullOrEmpty.nullOrEmpty(installParams.get("db.sid")))
                {
                    throw new InstallerException(SetupMessages.format("ERR_MISSING_PARAM",
                                    SetupMessages.get("ERR_CONN_SRVC_SID")));
                }
                useServiceName = false;
            }
        }
        if(useServiceName) {
            SetupUtils.settingValue(console, conf, installParams, "db.servicename",
                            PROMPT_SERVICE_NAME, silentMode);
            // The unused key is removed, so after this method installParams holds only the chosen
            // one of the two.
            installParams.remove("db.sid");
        } else {
            SetupUtils.settingValue(console, conf, installParams, "db.sid",
                            PROMPT_SID, silentMode);
            installParams.remove("db.servicename");
        }
    }

    private Configurations tnsConn(Console console, Configurations existing, String confName,
                    Map<String,String> installParams, boolean silentMode) throws InstallerException
    {
        ConfigurationBuilder defaults = (existing != null) ? ConfigurationBuilder.defaults(existing) : null;
        ConfigurationBuilder conf = (existing != null) ? ConfigurationBuilder.builder(defaults, existing, confName) : null;

        // The keys of the basic and customurl types are dropped before the TNS values are set.
        if(conf != null)
        {
            conf.remove("db.connectionType");
            conf.remove("db.hostname");
            conf.remove("db.port");
            conf.remove("db.servicename");
            conf.remove("db.sid");
            conf.remove("db.customURL");
        }

        SetupUtils.settingValue(console, conf, installParams, "db.tnsAliasName",
                        PROMPT_TNS_NAME, silentMode);

        // the oracle.net.tns_admin property, when set, supplies the TNS directory
        final String tnsAdminDir = System.getProperty("oracle.net.tns_admin");
        // A non-empty oracle.net.tns_admin system property overwrites any db.tnsDirectory
        // parameter before settingValue runs.
        if(!NullOrEmpty.nullOrEmpty(tnsAdminDir)) {
            installParams.put("db.tnsDirectory", tnsAdminDir);
        }
        SetupUtils.settingValue(console, conf, installParams, "db.tnsDirectory",
                        PROMPT_TNS_FOLDER, silentMode);

        // Both values are checked only after they are set: the folder must be an existing
        // directory and its tnsnames.ora must contain the alias, otherwise an InstallerException
        // stops the step before installParams is pruned or the configuration is built.
        verifyTnsFolder(installParams.get("db.tnsDirectory"));
        verifyAliasName(installParams.get("db.tnsDirectory"), installParams.get("db.tnsAliasName"));

        installParams.remove("db.hostname");
        installParams.remove("db.port");
        installParams.remove("db.servicename");
        installParams.remove("db.sid");
        installParams.remove("db.customURL");

        if(existing != null) {
            conf.add("db.connectionType","tns");
            // The directory is re-added from installParams after settingValue, so the stored value
            // is the one in installParams, including one taken from oracle.net.tns_admin.
            conf.add("db.tnsDirectory",installParams.get("db.tnsDirectory"));

            ConfigurationsBuilder cb =
                    ConfigurationsBuilder.builder(existing);

            cb.configuration("defaults", defaults.build());
            cb.configuration(confName, conf.build());
            Configurations tnsConfs = cb.build();
            return tnsConfs;
        }
        return null;
    }

    /**
     * Rejects any path that is not an existing directory; a path to a regular file also fails the
     * isDirectory check.
     */
    private void verifyTnsFolder(String tnsFldr) throws InstallerException {

        Path tnsDir = Paths.get(tnsFldr);
        if(NullOrEmpty.nullOrEmpty(tnsDir) || !tnsDir.toFile().isDirectory()) {
            throw new InstallerException(SetupMessages.format("ERR_TNS_FOLDER_INVALID", tnsFldr));
        }

    }

    private void verifyAliasName(String folder, String aliasName) throws InstallerException {
        try {
            // Parses tnsnames.ora in the given folder and accepts the alias when the first entry
            // whose name matches it, ignoring case, yields a non-empty JDBC URL.
            final Path tnsNamesOra = Paths.get(folder).resolve(TNS_NAMES_ORA);
            final List<TCPTNSEntry> tnsNames = TNSHelper.parseTnsFile(tnsNamesOra.toFile());
            String url = null;
            for(TCPTNSEntry tnsName : tnsNames) {
                if(aliasName.equalsIgnoreCase(tnsName.getName())) {
                    url = tnsName.getJDBCUrl();
                    break;
                }
            }
            if(NullOrEmpty.nullOrEmpty(url)) {
                throw new InstallerException(SetupMessages.format("ERR_TNS_ALIAS_MISSING", tnsNamesOra.toFile().getAbsolutePath()));
            }
        } catch(IOException e) {
            // A failure to read or parse tnsnames.ora comes out as an InstallerException that
            // wraps the IOException.
            throw new InstallerException(e);
        }
    }

    private Configurations customUrlConn(Console console, Configurations existing, String confName,
                    Map<String,String> installParams, boolean silentMode) throws InstallerException
    {
        ConfigurationBuilder defaults = (existing != null) ? ConfigurationBuilder.defaults(existing) : null;
        ConfigurationBuilder conf = (existing != null) ? ConfigurationBuilder.builder(defaults, existing, confName) : null;

        // Every basic and tns key is dropped, leaving the custom URL as the only description of
        // the connection.
        if(conf != null)
        {
            conf.remove("db.connectionType");
            conf.remove("db.hostname");
            conf.remove("db.port");
            conf.remove("db.servicename");
            conf.remove("db.sid");
            conf.remove("db.tnsAliasName");
            conf.remove("db.tnsDirectory");
        }
        SetupUtils.settingValue(console, conf, installParams,  "db.customURL",
                PROMPT_CUSTOMURL, silentMode);

        installParams.remove("db.hostname");
        installParams.remove("db.port");
        installParams.remove("db.servicename");
        installParams.remove("db.sid");
        installParams.remove("db.tnsAliasName");
        installParams.remove("db.tnsDirectory");

        if (existing != null) {
            conf.add("db.connectionType", "customurl");

            ConfigurationsBuilder cb =
                    ConfigurationsBuilder.builder(existing);

            cb.configuration("defaults", defaults.build());
            cb.configuration(confName, conf.build());
            Configurations tnsConfs = cb.build();
            return tnsConfs;
        }
        return null;
    }

    /**
     * Updates the pools in the order _pu, _al, _rt, passing each result into the next call so
     * earlier updates carry forward; a pool that is absent is passed through unchanged.
     */
    private Configurations updateConfsDBConnection(Console console, Configurations existingConfs,
                                                                    String confName, Map<String,String> installParams)
    {
        Configurations puConf = updateDatabaseConnection(console, existingConfs,
                                                        confName + "_pu", installParams);
        Configurations alConf = updateDatabaseConnection(console, puConf,
                                                        confName + "_al", installParams);
        Configurations rtConf = updateDatabaseConnection(console, alConf,
                                                        confName + "_rt", installParams);
        return rtConf;
    }

    private Configurations updateDatabaseConnection(Console console, Configurations existingConfs,
                                                                         String poolName, Map<String,String> installParams)
    {
        if(!existingConfs.exists(poolName))
            return existingConfs;

        // A missing db.connectionType means basic here, and the chosen handler is called with
        // silentMode true.
        String connType = (installParams.get("db.connectionType") != null) ?
                            installParams.get("db.connectionType") : "basic";

        // The type must match exactly; any other value throws ERR_INVALID_PARAM_VALUE.
        switch (connType) {
            case "basic":
                return basicConn(console, existingConfs, poolName, installParams, true);
            case "tns":
                return tnsConn(console, existingConfs, poolName, installParams, true);
            case "customurl":
                return customUrlConn(console, existingConfs, poolName, installParams, true);
            default:
                throw new InstallerException(SetupMessages.format("ERR_INVALID_PARAM_VALUE", "db.connectionType", connType));
        }
    }

    /**
     * getConnType maps answers "1", "2" and "3" to basic, tns and customurl.
     */
    private static final Setting PROMPT_CONN_TYPE =
            Setting.setting("DB_CHOOSE_CONN_TYPE", null, "1", false, "1", "2", "3");
    private static final Setting PROMPT_CUSTOMURL =
                    Setting.setting("DB_CUSTOM_URL", "db.customURL", null);
    private static final Setting PROMPT_HOST =
                    Setting.setting("DB_SERVER_NAME", "db.hostname", "localhost");
    private static final Setting PROMPT_PORT =
                    Setting.setting("DB_SERVER_PORT", "db.port", "1521");
    private static final Setting PROMPT_SERVICE_NAME =
                    Setting.setting("DB_SERVICE_NAME", "db.servicename", null);
    private static final Setting PROMPT_TNS_NAME =
            Setting.setting("DB_TNS_NAME", "db.tnsAliasName", null);
    private static final Setting PROMPT_TNS_FOLDER =
            Setting.setting("DB_TNS_FOLDER", "db.tnsDirectory", null);
    private static final Setting PROMPT_SID =
                    Setting.setting("DB_SERVICE_ID", "db.sid", "xe");
    /**
     * sidOrServiceName maps answer "1" to service name and "2" to SID.
     */
    private static final Setting PROMPT_SRVC_OR_SID =
                    Setting.setting("DB_CHOOSE_SID_OR_SERVICE", null, "1", false, "1", "2");
    private static final String TNS_NAMES_ORA = "tnsnames.ora";
}
