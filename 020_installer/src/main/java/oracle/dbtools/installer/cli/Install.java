package oracle.dbtools.installer.cli;

import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.secrets.Secrets;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.entrypoint.SystemState;
import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.install.InstallType;
import oracle.dbtools.plugin.api.install.InstallationOptions;
import oracle.dbtools.plugin.api.install.InstallationProvider;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.sdw.util.ValidateCmdOptions;

/**
 * Installation provider for the command-line installer
 *
 */
@Provides
@Priority(1000)
public class Install implements InstallationProvider {
	
	// Log
	private final Log log;
	
	// System State
	private final SystemState system;

	
	@Inject
	Install(final Log log, final SystemState system) {
		this.log = log;
		this.system = system;
	}
	
	/**
	 * This overload, lacking settings, never prompts and always answers with an empty map.
	 */
	@Override
	public Map<String, String> prompts(final InstallType installType, final Map<String, String> cmdOptions) throws Exception {
		return Maps.empty();
	}

	@Override
	public Map<String, String> prompts(final InstallType installType, final Map<String, String> cmdOptions, final Map<String, ConfigurationSetting> settings) throws Exception {
		// Each call wraps the current system console in a fresh CommandConsole, so no console is
		// held between calls.
		CommandConsole console = CommandConsole.using(Secrets.getInstance(), this.system.console());

		InstallPrompts prompts = InstallPrompts.builder(console, this.log)
				.defaultValues(cmdOptions)
				.settings(settings)
				.installType(installType)
				.build();
		return prompts.installerPrompts();
	}

	@Override
	public Map<String, String> nonInteractive(final InstallType installType, final Map<String, String> cmdOptions) throws Exception {
		CommandConsole console = CommandConsole.using(Secrets.getInstance(), this.system.console());
		
		// The type is taken from the installType the caller passed, so non-interactive
		// runs take the path for that type.
		InstallNonInteractive installNonInteractive = InstallNonInteractive.builder(console, this.log)
				.cmdOptions(cmdOptions)
				.installType(installType)
				.build();
		
		return installNonInteractive.installerNonInteractive();
	}
		
	@Override 
	public InstallationOptions getCommandLineOptions(final InstallType installType) {
			
		// Options are rebuilt for each call from the given type.
		InstallOptions install = InstallOptions.builder(installType).build();
		
		return install.getOptions();
			
	}
	
	/**
	 * Current Installation options
	 * 
	 * @return - Options
	 */
	@Override
	public Set<String> getOptions() {
		// Returns the shared set from InstallOptions, whichever install type is current.
		return InstallOptions.OPTIONS;
	}
	
	/**
	 * Validate command-line options entered by user
	 * 
	 * @param cmdLineOptions - Installation options
	 * @return - true if the options are valid
	 * @throws Exception - Unable to determine if options are valid
	 */
	@Override
	public boolean validOptions(final Map<String, String> cmdLineOptions) throws Exception {
		// No options at all is valid, and ValidateCmdOptions is not built for that case.
		if (cmdLineOptions.isEmpty()) return true;
		
		final ValidateCmdOptions validateOptions = ValidateCmdOptions.builder(this.log)
			.options(cmdLineOptions)
			.build();
		
		return validateOptions.isValidOptions();
	}

}
