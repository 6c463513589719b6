/*
 * Declares the installer's dependency injection module. It names CommonModule as its one
 * requirement and lists the classes the injector may build for it: the install and extract command
 * lines and the configuration commands. The Provides and Named annotations register it under the
 * NAME constant.
 */
package oracle.dbtools.installer;

import javax.inject.Named;

import oracle.dbtools.common.CommonModule;
import oracle.dbtools.common.pools.legacy.ConfigurationFiles;
import oracle.dbtools.installer.cli.ExtractCommandLine;
import oracle.dbtools.installer.cli.Install;
import oracle.dbtools.installer.cli.InstallCommandLine;
import oracle.dbtools.installer.config.MigrateV2;
import oracle.dbtools.installer.config.Schema;
import oracle.dbtools.installer.config.SetProperties;
import oracle.dbtools.installer.config.SetProperty;
import oracle.dbtools.installer.config.Setup;
import oracle.dbtools.installer.config.StaticResources;
import oracle.dbtools.installer.config.Uninstall;
import oracle.dbtools.installer.config.Validate;
import oracle.dbtools.installer.config.VerifySchema;
import oracle.dbtools.installer.legacy.LegacyInstaller;
import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.ModuleDependencies;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeReflections;

/** The {@link DependencyInjectionModule} for module {@value #NAME}: the installer commands. */
@Provides
@Named(InstallerModule.NAME)
public class InstallerModule implements DependencyInjectionModule {

    /**
     * This constant is both the value of the Named annotation and the module name in the class
     * comment, so changing it changes both.
     */
    public static final String NAME = "oracle.dbtools.installer";

    @Override
    public ModuleDependencies dependencies() {
        // CommonModule is the only module declared as a requirement.
        return DependencyInjectionModule.requires(CommonModule.class);
    }

    @Override
    public TypeReflections types() {
        // The classes this module contributes. ConfigurationFiles is listed here even though it
        // comes from a common package.
        return DependencyInjectionModule.types(ConfigurationFiles.class, InstallerProvider.class, ExtractCommandLine.class, Install.class, InstallCommandLine.class, LegacyInstaller.class, MigrateV2.class, Schema.class,
                SetProperties.class, SetProperty.class, Setup.class, StaticResources.class, Uninstall.class, Validate.class,
                VerifySchema.class);
    }
}
