/*
 * Runs the schema install, upgrade or restart step as a command-line command. It builds one
 * mutable map of installer parameters and marks the run as schema-only, or as a restart driven by
 * a restart file. It then connects as a privileged user and either works out install versus
 * upgrade or resumes container processing. Last, it adds the public user when needed and passes
 * the same map to SchemaSetup.install. Keys such as "installer", "schema.only" and "restart.file"
 * are written by earlier steps and read by later ones, so the order of puts matters.
 * schemaInstallUpgrade lets callers that already hold a filled map reuse the same path.
 */
package oracle.dbtools.installer.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.Map;
import java.util.Properties;

import javax.inject.Inject;
import javax.inject.Named;

import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.util.Console;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.SortedProperties;
import oracle.dbtools.plugin.api.cmdline.CommandProvider;
import oracle.dbtools.plugin.api.cmdline.annotations.Command;
import oracle.dbtools.plugin.api.cmdline.annotations.Option;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;

@Provides
@Command(name = "schema", description = @TranslatableText(type = SetupMessages.class, id = "SCHEMA_DESCR"), options = {
                @Option(name = "parameterFile", description = @TranslatableText(type = SetupMessages.class, id = "PARAMETERFILE")),
                @Option(name = "logDir", description = @TranslatableText(type = SetupMessages.class, id = "INSTALL_LOGDIR")),
                @Option(name = "silent", hasArgument = false, description = @TranslatableText(type = SetupMessages.class, id = "SILENT_OPTION")),
                @Option(name = "restart", hasArgument = false, description = @TranslatableText(type = SetupMessages.class, id = "RESTART_ONLY_OPTION")),
                @Option(name = "restartFile", description = @TranslatableText(type = SetupMessages.class, id = "RESTART_FILE")) })

public class Schema implements CommandProvider {
    // The injected war path is kept for reading installer parameters and is later handed to
    // SchemaSetup.install.
    @Inject
    Schema(@Named("war") Path war) {
        this.war = war;
    }

    @Override
    public void execute(Map<String, Object> values) throws Exception {
        // restart is a flag without an argument, so the key may be missing; the null check stops a
        // null from being unboxed into a boolean.
        boolean restart = values.get("restart") != null && (boolean) values.get("restart");

        // Every later step reads from and writes into this map, so it carries the state for the
        // whole run.
        Map<String, String> installParams = SetupUtils.getInstallerParameters(war, values);
        boolean silentMode = InstallParams.isSilentMode(installParams);

        if (restart) {
            // Restart process at point it failed. The properties
            // container.process.list
            // and container.completed.list in restartFile are used
            // to continue the upgrade.
            String restartFile = (String) values.get("restartFile");

            // If restartFile is null or empty, throw an exception
            if (NullOrEmpty.nullOrEmpty(restartFile)) {
                throw new Exception(SetupMessages.getString("ERR_MISSING_RESTART_FILE"));
            }

            // restart.file must be in the map before validation, because validateRestartProperties
            // reads the file name from it.
            installParams.put("restart.file", restartFile);
            validateRestartProperties(installParams);
            // restart.only is set only after the restart file has loaded and holds a non-empty
            // container.process.list.
            installParams.put("restart.only", "true");
        } else {
            // With schema.only true, installOrUpgrade asks CdbPdbSetup for install versus upgrade
            // instead of resuming containers.
            installParams.put("schema.only", "true");
        }

        installOrUpgrade(installParams, silentMode);
    }

    /**
     * Called in case list of values is already in an installParams map.
     *
     * @param war
     * @param installParams
     * @param silentMode
     * @throws InstallerException
     */
    public static void schemaInstallUpgrade(Path war, Map<String, String> installParams, boolean silentMode)
                    throws InstallerException {
        // schema.only is forced to true, so this entry point always takes the install/upgrade
        // branch and never the restart branch.
        installParams.put("schema.only", "true");
        Schema silentSchemaInstUpg = new Schema(war);
        silentSchemaInstUpg.installOrUpgrade(installParams, silentMode);
    }

    /**
     * Common processing for schema install/upgrade. Used for schema command and
     * schemaInstallUpgrade.
     */
    private void installOrUpgrade(Map<String, String> installParams, boolean silentMode) throws InstallerException {
        Console console = Console.instance();

        try {
            // Boolean.valueOf gives false for a missing key or for any text other than "true"
            // ignoring case, so the default is a normal connection configured by databaseConf.
            boolean useBeqConn = Boolean.valueOf(installParams.get("bequeath.connect"));

            if (!useBeqConn) {
                SetupDBConn.databaseConf(console, installParams, silentMode);
            } else if (silentMode && !installParams.containsKey("rest.services.ords.add")) {
                // In case of silent mode and beq connection, databaseConf isn't called,
                // so rest.services.ords.add defaults to true here.
                installParams.put("rest.services.ords.add", "true");
            }

            // The connection is closed at the end of this block, before the public user setup and
            // SchemaSetup.install run. A null connection or installer "skip" returns from the
            // whole method, so neither of those steps happens.
            try (Connection conn = UserConnect.privilegedUserConnect(console, installParams, true)) {
                if (conn == null || "skip".equals(installParams.get("installer"))) {
                    return;
                }

                // When schema.only is not "true", as on the restart path, the container lists
                // loaded from the restart file drive processing instead.
                if (Boolean.valueOf(installParams.get("schema.only"))) {
                    String processType = CdbPdbSetup.getInstallOrUpgrade(conn, installParams);
                    LOG.fine("Processing type is " + processType);
                } else {
                    // Restart here after an error.
                    // Compute CDB and PDBs from properties
                    // container.process.list and container.completed.list
                    CdbPdbSetup.restartProcessingContainers(conn, installParams);
                }
            }

        } catch (Exception e) {
            // Wrapping keeps InstallerException as the only checked exception this method throws.
            if (e instanceof InstallerException) {
                throw (InstallerException) e;
            } else {
                throw new InstallerException(e);
            }
        }

        // This runs after the connection step, which can set "installer" and "containers.info", so
        // the decision reflects what was found in the database.
        if (requiresPublicUser(installParams)) {
            // Set the public user name and its password
            installParams.put("user.name.public", "ORDS_PUBLIC_USER");
            SetupUtils.settingPassword(console, installParams, "ORDS_PUBLIC_USER", "user.public.password",
                            false, silentMode);
        }

        try {
            SchemaSetup.install(war, installParams);
        } catch (Exception e) {
            if (e instanceof InstallerException) {
                throw (InstallerException) e;
            } else {
                throw new InstallerException(e);
            }
        }

    }

    // Returns true for installer "install" or "cdb.install", and for "cdb.upgrade" only when
    // containers.info contains the text "install" anywhere. For example, "cdb.upgrade" with no
    // containers.info gives false, and "upgrade", null or empty give false.
    private boolean requiresPublicUser(Map<String, String> installParams) {
        String installerType = installParams.get("installer");

        if (!NullOrEmpty.nullOrEmpty(installerType)) {
            if (installerType.equals("install") || installerType.equals("cdb.install")) {
                return true;
            } else if (installerType.equals("cdb.upgrade")) {
                String containerInfo = installParams.get("containers.info");

                if (!NullOrEmpty.nullOrEmpty(containerInfo)) {
                    if (containerInfo.contains("install")) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    // Load restart.file and load properties
    // "container.process.list" and "container.completed.list".
    // Save values in installParams. Throw IOException if property missing.
    // container.completed.list is optional and will be null if not in the
    // restart.file.
    private void validateRestartProperties(Map<String, String> installParams) throws IOException {
        // getProperties throws IOException when the file does not exist, so a wrong path stops the
        // restart before any connection is made.
        Properties prop = getProperties(installParams.get("restart.file"));

        // A missing key and an empty value fail with different messages. container.completed.list
        // is copied whenever the key is present, even if its value is empty.
        if (prop.containsKey("container.process.list")) {
            if (!NullOrEmpty.nullOrEmpty(prop.getProperty("container.process.list"))) {
                installParams.put("container.process.list", prop.getProperty("container.process.list"));

                if (prop.containsKey("container.completed.list")) {
                    installParams.put("container.completed.list", prop.getProperty("container.completed.list"));
                }
            } else {
                throw new IOException(
                                SetupMessages.format("ERR_RESTART_MISSING_VALUE", "container.process.list"));
            }
        } else {
            throw new IOException(
                            SetupMessages.format("ERR_RESTART_MISSING_PROPERTY", "container.process.list"));
        }
    }

    /**
     * Get properties from a file.
     *
     * @param filename
     * @return properties loaded from the file.
     * @throws IOException if the file does not exist or cannot be read
     */
    private Properties getProperties(String filename) throws IOException {
        // SortedProperties is used for the loaded values; the caller only reads them back by key.
        Properties properties = new SortedProperties();

        File file = Files.file(filename);

        if (file.exists()) {
            try (InputStream in = Files.inputStream(file)) {
                properties.load(in);
            }
        } else {
            // A null file name is shown as an empty string in the message rather than as "null".
            throw new IOException(SetupMessages.format("ERR_RESTART_FILE_NOT_EXIST",
                            filename != null ? filename : ""));
        }

        return properties;
    }

    private static final Log LOG = Log.get(Schema.class);
    // The war path is set once, either by injection or by schemaInstallUpgrade.
    private final Path war;
}
