/*
 * Registers the command-line module with the dependency-injection framework. It names itself,
 * declares that it needs the common and entry-point modules, and reports the types it contributes
 * to the injector.
 */
package oracle.dbtools.cmdline;

import javax.inject.Named;

import oracle.dbtools.cmdline.io.Values;
import oracle.dbtools.cmdline.plugin.UpdatePlugin;
import oracle.dbtools.common.CommonModule;
import oracle.dbtools.entrypoint.EntryPointModule;
import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.ModuleDependencies;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeReflections;

@Provides
@Named(CmdLineModule.NAME)
public class CmdLineModule implements DependencyInjectionModule {

    public static final String NAME = "oracle.dbtools.cmdline";

    @Override
    public ModuleDependencies dependencies() {
        return DependencyInjectionModule.requires(CommonModule.class, EntryPointModule.class);
    }

    @Override
    public TypeReflections types() {
        // The type list this module reports; CommandLine.Dispatcher is not in it, because
        // CommandLine adds it to its own services.
        return DependencyInjectionModule.types(Values.class, UpdatePlugin.class, AllCommands.class, Commands.class, ConsoleProvider.class,
                DefaultCommand.class, Help.class, HttpWalletCommand.class, ModifyConfigDir.class, OAMIdentityAsserterConfig.class,
                ORDSVersion.class, MkStoreCommand.class, OraPKICommand.class);
    }
}
