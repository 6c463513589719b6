/*
 * Implements the validate command: it gathers installer parameters, opens a privileged database
 * connection, reads validation details from the database and, when those name a validate
 * operation, runs the legacy installer. execute either resolves the named configuration through
 * its "_pu" entry or collects database settings. getValidateParams then connects and fills
 * installParams, the map that every step reads and writes. A parameter file produced by the sqldev
 * creator is deleted at the end, but only when execution gets there without throwing.
 */
package oracle.dbtools.installer.config;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import oracle.dbtools.common.config.Configurations;
import oracle.dbtools.common.config.MutableConfigurations;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.util.Console;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.installer.legacy.LegacyInstaller;
import oracle.dbtools.plugin.api.cmdline.CommandProvider;
import oracle.dbtools.plugin.api.cmdline.annotations.Command;
import oracle.dbtools.plugin.api.cmdline.annotations.Option;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;

/**
 * Setup CDB/PDB validate for the specified configuration.
 *
 */
@Provides
@Command(name = "validate", 
description = @TranslatableText(
type = SetupMessages.class, id = "VALIDATE_DESCR"), 
options = {
		@Option(name = "database", 
		description = @TranslatableText(type = SetupMessages.class, id = "VALIDATE_DB_OPTION")),
		@Option(name = "parameterFile", 
		description = @TranslatableText(type = SetupMessages.class, id = "PARAMETERFILE")), 
        @Option(name = "logDir", 
        description = @TranslatableText(type = SetupMessages.class, id = "INSTALL_LOGDIR")),
        @Option(name = "silent",
        hasArgument = false, 
        description = @TranslatableText(type = SetupMessages.class, id = "SILENT_OPTION"))
})
public class Validate implements CommandProvider {
	
	private static final Log LOG = Log.get(Validate.class);

	private final MutableConfigurations confs;
	private final Path war;
	
	@Inject
	Validate(MutableConfigurations confs, @Named("war") Path war) {
		this.confs = confs;
		this.war = war;
	}
	
	@Override
	public void execute(Map<String, Object> values) throws Exception {
		
		String confName = (String) values.get("database");
		String paramFile = (String) values.get("parameterFile");
		
		Map<String, String> installParams = SetupUtils.getInstallerParameters(war, values);
		
		boolean silentMode = false;
		boolean isSQLDevCreator = false;

		// A sqldev-created file forces the simple install type and marks the parameter file for
		// deletion after the run.
		if ("sqldev".equals(installParams.get("file.creator"))) {
			isSQLDevCreator = true;
			installParams.put("install.type", "install.simple");
		}
		silentMode = InstallParams.isSilentMode(installParams);
		if(silentMode) {
			// Silent runs also turn on rest.services.ords.add.
			installParams.put("rest.services.ords.add", "true");
		}
		
		Console console = Console.instance();
        Configurations existing = confs;
		Configuration conf = null;
		if (confName != null) {
			// The lookup uses the lowercased name plus "_pu", so database "Foo" reads "foo_pu"; if
			// that entry is missing, the command stops.
			String puConfName = confName.toLowerCase() + "_pu";
			conf = existing.get(puConfName);
			if (conf == null) {
				throw new InstallerException(SetupMessages.format("ERR_INVALID_DBCONFIG", confName, puConfName));
			}
		} else if(!Boolean.valueOf(installParams.get("bequeath.connect"))){
			SetupDBConn.databaseConf(console, installParams, silentMode);
		}

		/*
		 * Reached this point, ask questions 'SYS' or 'SYSTEM' user 'name' and 'password'
		 * with 'SYSDBA' role. Test user connection to database, if true
		 * get database details from SYS or SYSTEM user. If the information is not available 
		 * skip this step also.
		 */
		if(getValidateParams(console, installParams, conf) ) {
			String installerType = installParams.get("installer");
			// 'cdb.validate' and 'validate' operations are present, otherwise this method will not be called.
			if("cdb.validate".equals(installerType) || "validate".equals(installerType)){				
				// Any exception that is not already an InstallerException is wrapped, so the
				// installer failure leaves here as an InstallerException.
				try {
					LegacyInstaller.process(war, installParams);
				} catch (Exception e) {
					if(e instanceof InstallerException){
						throw e;
					}else{
						throw new InstallerException(e);
					}
				}
			}
		}
		// This line runs only when nothing above threw, so a failed run leaves the parameter file
		// in place.
		if (isSQLDevCreator) {
			cleanup(paramFile);
		}
	}

	private boolean getValidateParams(Console console, Map<String,String> installParams, Configuration conf) throws Exception{
		boolean retValue = false;
		try {
			// The connection is opened with stayConnected true, but try-with-resources closes it
			// once the validate parameters have been read.
			try(Connection conn = conf == null ? UserConnect.privilegedUserConnect(console, installParams, true)
					: UserConnect.privilegedUserConnect(console, installParams, conf, true)) {
							
				// installer is checked again after retrieveValidateParams, and true is returned
				// only when it is then non-empty and not skip.
				if (conn != null && !"skip".equals(installParams.get("installer"))) {
					CdbPdbSetup.retrieveValidateParams(conn, installParams);
					if( !NullOrEmpty.nullOrEmpty(installParams.get("installer")) && 
							!installParams.get("installer").equals("skip") ) {
						retValue = true;					
					}
				} else {
					// A null connection or a skip installer only logs and yields false; the
					// getDBUrl call in the log line can itself throw for missing parameters, and
					// that is wrapped below.
					LOG.fine("Could not get connect to user: " + installParams.get("sys.user") + " url: " + UserConnect.getDBUrl(installParams));
				}
			}
		} catch (Exception e) {
			LOG.warning(e.getLocalizedMessage());
			if(e instanceof InstallerException){
				throw e;
			} else {
				throw new InstallerException(e);
			}
		}
        return retValue;
	}
	
	private void cleanup(String filename) throws IOException {
		File sqldevFile = Files.file(filename);
		// The exists check means a file that is already gone is not an error.
		if (sqldevFile.exists()) {
			sqldevFile.delete();
		}
	}
	
}
