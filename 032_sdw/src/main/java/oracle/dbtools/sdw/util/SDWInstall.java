/*
 * Hooks this component into installation. For a full install it prompts on the console for
 * settings and supplies its command-line option definitions. It also exposes the known option
 * names and checks command-line options through ValidateCmdOptions.
 */
package oracle.dbtools.sdw.util;

import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.secrets.Secrets;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.entrypoint.SystemState;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.install.InstallType;
import oracle.dbtools.plugin.api.install.InstallationOptions;
import oracle.dbtools.plugin.api.install.InstallationProvider;
import oracle.dbtools.plugin.api.logging.Log;

@Provides @Priority(999)
public class SDWInstall implements InstallationProvider{

	private final Log log;
	private final SystemState system;

	@Inject
	SDWInstall(Log log, SystemState system) {

		this.log = log;
		this.system = system;	

	}

	@Override
	public Map<String, String> prompts(InstallType installType, Map<String, String> defaultValues) throws Exception {

		// Only a full install prompts; every other install type adds no settings.
		if(installType == InstallType.INSTALL) {

			CommandConsole console = CommandConsole.using(Secrets.getInstance(), system.console());
	        SDWInstallPrompts install = SDWInstallPrompts.builder(console, log)
	                                .defaultValues(defaultValues)
	                                .build();
			Map<String, String> settings = install.sdwInstallPrompts();
			return settings;
		}
		
		return Maps.empty();
	}

	public InstallationOptions getCommandLineOptions(InstallType installType) {

		if(installType == InstallType.INSTALL) {
			SDWInstallOptions install = SDWInstallOptions.builder(installType).build();
			return install.getOptions();
		}
		// Install types other than INSTALL get null rather than an empty option set.
		return null;
	}

	public Set<String> getOptions() {

		return SDWInstallOptions.OPTIONS;
	}

	public boolean validOptions(Map<String, String> cmdLineOptions) throws Exception {

    // An empty map passes without building a validator.
    if (cmdLineOptions.isEmpty()) {
      return true;
    }

	ValidateCmdOptions validateOptions = ValidateCmdOptions.builder(log)
				                        .options(cmdLineOptions)
				                        .build();
	return validateOptions.isValidOptions();
	}
}
