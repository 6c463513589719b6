/*
 * Implements the "uninstall" command. It narrows the command-line values and loads the install
 * parameters with "uninstalltype" as the mode key. It then adjusts them for SQL Developer
 * parameter files, the force flag and silent mode, and gathers database connection settings unless
 * a bequeath connection is requested. Next it connects as a privileged user to find the containers
 * to uninstall. The legacy installer runs on the parameter map only when that step succeeds, and a
 * SQL Developer parameter file is deleted at the end.
 */
package oracle.dbtools.installer.config;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.util.Console;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.installer.legacy.LegacyInstaller;
import oracle.dbtools.plugin.api.cmdline.CommandProvider;
import oracle.dbtools.plugin.api.cmdline.annotations.Argument;
import oracle.dbtools.plugin.api.cmdline.annotations.Command;
import oracle.dbtools.plugin.api.cmdline.annotations.Option;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;

@Provides
@Command(
    name = "uninstall",
    description = @TranslatableText(type = SetupMessages.class, id = "UNINSTALL_DESCRIPTION"),
        options = {
            @Option(name = "force", hasArgument = false, description = @TranslatableText(type = SetupMessages.class, id = "FORCE_OPTION")),
            @Option(name = "parameterFile", description = @TranslatableText(type = SetupMessages.class, id = "PARAMETERFILE")),
            @Option(name = "silent", hasArgument = false, description = @TranslatableText(type = SetupMessages.class, id = "SILENT_OPTION")),
            @Option(name = "logDir", description = @TranslatableText(type = SetupMessages.class, id = "INSTALL_LOGDIR"))
           
    },
    arguments = {
            @Argument(name = "uninstalltype", description = @TranslatableText(type = SetupMessages.class, id = "UNINSTALL_TYPE"))
    }
)
public class Uninstall implements CommandProvider {

    // The war path is injected by name; a null path leads getInstallerParameters to the overload
    // without an archive.
    @Inject
    Uninstall(@Named("war") Path war) {
        this.war = war;
    }

    @Override
    public void execute(Map<String, Object> values) throws Exception {
    	
        // modifyValues resolves the mode before SetupUtils sees it, so a silent run always uses
        // "simple".
        Map<String, String> installParams = SetupUtils.getInstallerParameters(war, modifyValues(values), "uninstalltype");
        boolean isSQLDevCreator = "sqldev".equals(installParams.get("file.creator"));
        // A parameter file written by SQL Developer forces the simple installer type, which lets
        // promptForMissingParam ask for missing values when the run is not silent.
        if (isSQLDevCreator) {
            installParams.put("install.type", "install.simple");
        }
        boolean silentMode = InstallParams.isSilentMode(installParams);
        boolean force =  (values.get("force") != null) && (Boolean)values.get("force");
        // force only sets this parameter; its effect depends on the code that reads
        // "use.oraclescript.param".
        if (force) installParams.put("use.oraclescript.param", "true"); //$NON-NLS-1$
        Console console = Console.instance();
        
        // Boolean.valueOf is true only for "true", ignoring case, so an absent value still leads
        // to collecting connection settings.
        if (!Boolean.valueOf(installParams.get("bequeath.connect"))) {
            SetupDBConn.databaseConf(console, installParams, silentMode);
        }

        if (silentMode) {
            // always configure ORDS in silent mode
            installParams.put("rest.services.ords.add", "true");
        }
        
        // Returns false when there is no connection or the installer parameter is "skip"; the
        // legacy process is then skipped but cleanup still runs.
        if (getUninstallParams(console, installParams)) {
            try {
                LegacyInstaller.process(war, installParams);
            } catch (Exception e) {
                // Installer errors pass through unchanged; any other exception is logged and
                // wrapped.
                if (e instanceof InstallerException) {
                    throw e;
                }
                LOG.warning(e.getLocalizedMessage());
                throw new InstallerException(e);
            }
        }

        if (isSQLDevCreator) {
            // Runs even when nothing was uninstalled, removing the SQL Developer parameter file.
            cleanup((String)values.get("parameterFile"));
        }
    }

    private boolean getUninstallParams(Console console, Map<String, String> installParams) throws Exception {
        // validate connection and see what is installed - PDB wise
        boolean retValue = false;
        try {
            // The privileged connection is closed by try-with-resources once the containers have
            // been retrieved.
            try (Connection conn = UserConnect.privilegedUserConnect(console, installParams, true)) {
                if (conn != null && !"skip".equals(installParams.get("installer"))) {
                    CdbPdbSetup.retrieveContainersToUninstall(conn, installParams);
                } else {
                    LOG.warning("Could not get user connection for user: " + installParams.get("sys.user") + " url: " + UserConnect.getDBUrl(installParams));
                    return retValue;
                }

                if ("skip".equals(installParams.get("installer"))) {
                    return retValue;
                }
                retValue = true;
            }
        } catch (Exception e1) {
            if (e1 instanceof InstallerException) {
                throw e1;
            }
            LOG.warning(e1.getLocalizedMessage());
            throw new InstallerException(e1);
        }
        return retValue;
   }
    
    // Does nothing for an empty name or a file that does not exist.
    private void cleanup(String filename) throws IOException {
        if (!NullOrEmpty.nullOrEmpty(filename)) {
            File sqldevFile = Files.file(filename);
            if (sqldevFile.exists()) {
                sqldevFile.delete();
            }
        }
    }

    // Keeps only the five options the installer reads and fixes the mode: silent gives "simple",
    // an empty type gives "advanced", and anything else passes through. For example, silent with
    // type "advanced" still yields "simple".
    private Map<String, Object> modifyValues(Map<String, Object> values) {
        String modeType = (String)values.get("uninstalltype");
        String mode = null;

        boolean silentOption = (values.get("silent") != null) && (Boolean)values.get("silent");
        if (silentOption) {
            mode = "simple";
        } else if (NullOrEmpty.nullOrEmpty(modeType)) {
            mode = "advanced";
        } else {
            mode = modeType;
        }
        Map<String, Object> requiredValues = Maps.<String, Object>builder()
                .add("uninstalltype", mode)
                .add("silent", values.get("silent"))
                .add("force", values.get("force"))
                .add("parameterFile", values.get("parameterFile"))
                .add("logDir", values.get("logDir"))
                .build();
        return requiredValues;
    }

    private static final Log LOG = Log.get(Uninstall.class);

    private final Path war;
}
