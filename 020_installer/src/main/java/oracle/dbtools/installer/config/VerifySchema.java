package oracle.dbtools.installer.config;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import oracle.dbtools.common.config.Configurations;
import oracle.dbtools.common.config.MutableConfigurations;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.util.Console;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.plugin.api.cmdline.CommandProvider;
import oracle.dbtools.plugin.api.cmdline.annotations.Command;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;

/**
 * Verifying Schema for a configurations.
 *
 */
@Provides
@Command(name = "verify-schema", 
description = @TranslatableText(type = SetupMessages.class, id = ""),
documented = false)
public class VerifySchema implements CommandProvider {
	private static final Log LOG = Log.get(VerifySchema.class);

	private final MutableConfigurations confs;
	private final Path war;
	private final Path confPath;

	@Inject
    VerifySchema(MutableConfigurations confs, @Named("war") Path war, @Named("conf-folder") Path confPath) {
		this.confs = confs;
		this.war = war;
		this.confPath = confPath;
	}

	@Override
	public void execute(Map<String, Object> values) throws Exception {
		Configurations existing = confs;

		Map<String, String> installParams = SetupUtils.getInstallerParameters(war, values, "installtype");

		// Get list of database configs from configurations directory.
		List<String> dbConfigNames = getDBConfigNames(existing);
		
		// Configurations are processed in iteration order, and the first failure stops the rest.
		LOG.console(SetupMessages.format("INFO_CONFIG_EXIST", confPath.toFile().getAbsolutePath()));
		
		for (String confName : dbConfigNames) {
			// Copy values from the existing configurations into the install parameters
			setInstallParamValues(existing, confName, installParams);
			String puConfName = confName + "_pu";
			Configuration config = existing.get(puConfName);
			String dbUrl = UserConnect.getDBUrl(config);
			// A "_pu" configuration with no resolvable URL aborts the whole command.
			if(dbUrl == null) {
				throw new InstallerException(SetupMessages.format("ERR_CONF_URL", puConfName));
			}
			// Proceed verify-schema.
			LOG.console("\n" + SetupMessages.format("INFO_VERIFY_CONFIG2", confName, dbUrl));
			Console console = Console.instance();
			SchemaSetup.schemaParams(console, installParams, config);
			try {
				SchemaSetup.install(war, installParams);
			} catch (Exception e) {
				if (e instanceof InstallerException) {
					throw e;
				} else {
					throw new InstallerException(e);
				}
			}
		}
	}

	// Get list of Configurations (database configuration names),
	// Iterate through existing configurations and get database configuration names. 
	private List<String> getDBConfigNames(Configurations existing) {
		List<String> nameList = new ArrayList<String>();
		String name;
		for (String conf : existing) {
			// Only names ending in "_pu" count as database configurations. The trailing "_pu"
			// marks the cut, so "a_pu_pu" yields "a_pu".
			if (conf.endsWith("_pu")) {
				int ndx = conf.lastIndexOf("_pu");
				name = conf.substring(0, ndx);
				nameList.add(name);
			}
		}
		return nameList;
	}

	// Set install parameters from configurations. Both database (gateway) and public users information
	public static void setInstallParamValues(Configurations existing, String confName, Map<String, String> installParams) {
		Configuration gatewayConf = existing.get(confName);
		// Set public user information from the "<config>_pu" configuration
		Configuration puConf = existing.get(confName + "_pu");
		// Without a "_pu" configuration, the public user keys keep whatever values they already
		// had.
		if(puConf != null) {
			installParams.put("user.name.public", "ORDS_PUBLIC_USER");
			installParams.put("user.public.password", puConf.getPassword("db.password"));
		}
		boolean isStandaloneMode = Boolean.valueOf(installParams.get("standalone.mode"));		

		// Only in standalone mode
		if (gatewayConf != null) {
			if (isStandaloneMode) {
				String gatewayUser = gatewayConf.get("db.username");
				if("APEX_PUBLIC_USER".equals(gatewayUser)){
					installParams.put("standalone.skip.static.resources", "false");
				} else {
					installParams.put("standalone.skip.static.resources", "true");
				}
			}
		} else {
			if(isStandaloneMode) {
				// Default is skip static resources, No need reinstall of static resources.
				installParams.put("standalone.skip.static.resources", "true");
			}
		}
	}
	
}
