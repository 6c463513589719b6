/*
 * Connects the SDW feature choices to the installer. In interactive mode it shows a feature menu.
 * In non-interactive mode it turns the feature-* command line options into settings. It also
 * publishes and validates those options. Only a full INSTALL gets prompts or option descriptions;
 * other install types get an empty map or null. Each call builds a new helper object through that
 * helper's builder and returns the helper's result.
 */
package oracle.dbtools.sdw.util;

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

/**
 * SDW InstallationProvider.
 *
 */
@Provides
@Priority(999)
public class SDWInstall implements InstallationProvider {

	private final Log log;
	private final SystemState system;

	@Inject
	SDWInstall(Log log, SystemState system)
	{
		this.log = log;
		this.system = system;
	}

	@Override
	public Map<String, String> prompts(InstallType installType, Map<String, String> defaultValues) throws Exception
    {
		if (installType == InstallType.INSTALL) {
			// process prompts when performing a full installation
			CommandConsole console = CommandConsole.using( Secrets.getInstance(), system.console() );
				SDWInstallPrompts install = SDWInstallPrompts
					.builder(console, log)
					.defaultValues(defaultValues)
					.build();
			Map<String, String> settings = install.sdwInstallPrompts();
			return settings;
		} else {
			// Install types other than INSTALL add no settings here.
			return Maps.empty();
		}
	}

	@Override
	public Map<String, String> prompts(InstallType installType, Map<String, String> cmdOptions, Map<String, ConfigurationSetting> settings) throws Exception
    {
			// This overload adds no SDW settings for any install type.
			return Maps.empty();
	}

	@Override
	public Map<String, String> nonInteractive(InstallType installType, Map<String, String> cmdOptions) throws Exception {
        // The helper is built with INSTALL whatever installType is passed in; the settings it
        // derives depend only on cmdOptions.
        SDWInstallNonInteractive sdwNonInteractive = SDWInstallNonInteractive.builder()
                .cmdOptions(cmdOptions)
                .installType(InstallType.INSTALL)
		    .build();
	    return sdwNonInteractive.sdwOptions();
	}

	@Override
	public InstallationOptions getCommandLineOptions(InstallType installType) {
		if (installType == InstallType.INSTALL) {
			SDWInstallOptions install = SDWInstallOptions
					.builder(installType)
					.build();
			return install.getOptions();
		}
		// For install types other than INSTALL, callers get null and not an empty options object.
		return null;
	}

    @Override
    public Set<String> getOptions() {
        return SDWInstallOptions.OPTIONS;
    }

    @Override
    public boolean validOptions(Map<String, String> cmdLineOptions) throws Exception {
        // With no options given, nothing can conflict, so validation is skipped.
        if (cmdLineOptions.isEmpty()) {
            return true;
        }
        ValidateCmdOptions.Builder builder = ValidateCmdOptions
                .builder(log)
                .options(cmdLineOptions);
       ValidateCmdOptions validateOptions = builder.build();

       return validateOptions.isValidOptions();
    }
}
