package oracle.dbtools.standalone;

import javax.inject.Named;

import oracle.dbtools.common.CommonModule;
import oracle.dbtools.conf.ConfModule;
import oracle.dbtools.entrypoint.EntryPointModule;
import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.ModuleDependencies;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeReflections;
import oracle.dbtools.web.client.WebClientModule;

/** The {@link DependencyInjectionModule} for module {@value #NAME} */
@Provides
@Named(StandaloneModule.NAME)
public class StandaloneModule implements DependencyInjectionModule
{
    /** The name of this module: {@value #NAME} */
    public static final String NAME = "oracle.dbtools.standalone";
    
    /**
     * Overridden to specify the required module dependencies.
     * {@inheritDoc}
     */
    @Override
    public ModuleDependencies dependencies()
    {
        // Declares CommonModule, ConfModule, EntryPointModule and WebClientModule as the modules
        // this one requires.
        return DependencyInjectionModule.requires(CommonModule.class,
            ConfModule.class, EntryPointModule.class, WebClientModule.class);
    }
    
    /**
     * Overridden to specify the required type reflections.{@inheritDoc}
     */
    @Override
    public TypeReflections types()
    {
        // Only ModifyUser and Serve are registered as reflected types; other classes in this
        // package are not listed.
        return DependencyInjectionModule.types(ModifyUser.class, Serve.class);
    }
}
