/*
 * Supplies the standalone-server part of installation. Only the interactive prompts for an INSTALL
 * produce settings, by running StandaloneInstallPrompts on a console built from the system console
 * and Secrets. Every other method returns an empty result, null or true.
 */
package oracle.dbtools.standalone;

import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.immutables.Immutables;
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

@Provides
@Priority( 0 )
public class StandaloneInstall implements InstallationProvider {

    private final Log log;
    private final SystemState system;

    @Inject
    StandaloneInstall( Log log, SystemState system ) {
        this.log = log;
        this.system = system;
    }

    @Override
    public Map<String, String> prompts( InstallType installType,
            Map<String, String> defaultValues ) throws Exception {
        // Any install type other than INSTALL skips the prompts and contributes no settings.
        if (installType==InstallType.INSTALL){
            CommandConsole console = CommandConsole.using( Secrets.getInstance(), system.console() );
            StandaloneInstallPrompts installPrompts = StandaloneInstallPrompts
                    .builder( console, log ).defaultValues( defaultValues ).build();
            // The caller's defaultValues seed the prompt defaults, through their config folder and
            // gateway user. The returned map is empty if the user chose to exit.
            Map<String, String> settings = installPrompts.standaloneInstallPrompts();
            return settings;
        }else{
            return Maps.empty();
        }
    }

    /**
     * Prompting from existing settings and command-line options adds nothing for standalone mode.
     */
    @Override
    public Map<String, String> prompts( InstallType installType,
            Map<String, String> cmdOptions,
            Map<String, ConfigurationSetting> settings ) throws Exception {
        return Maps.empty();
    }

    @Override
    public Map<String, String> nonInteractive( InstallType installType,
            Map<String, String> cmdOptions ) throws Exception {
        return Maps.empty();
    }

    @Override
    public InstallationOptions getCommandLineOptions( InstallType installtype ) {
        return null;
    }

    @Override
    public Set<String> getOptions() {
        return Immutables.sets().empty();
    }

    /**
     * Because getOptions is empty there are no standalone options to check, so every map is
     * accepted.
     */
    @Override
    public boolean validOptions( Map<String, String> cmdLineOptions )
            throws Exception {
        return true;
    }
}
