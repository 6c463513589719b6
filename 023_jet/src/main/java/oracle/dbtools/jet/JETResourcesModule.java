/*
 * Registers the JET content servlet as a dependency-injection module named oracle.dbtools.jet. It
 * declares CommonModule and HttpModule as required modules and lists JETResources as its only
 * contributed type.
 */
package oracle.dbtools.jet;

import javax.inject.Named;

import oracle.dbtools.common.CommonModule;
import oracle.dbtools.http.HttpModule;
import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.ModuleDependencies;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeReflections;

@Provides
@Named( JETResourcesModule.NAME )
public class JETResourcesModule implements DependencyInjectionModule {
    public static final String NAME = "oracle.dbtools.jet";

    @Override
    public ModuleDependencies dependencies() {
        return DependencyInjectionModule.requires( CommonModule.class,HttpModule.class );
    }

    @Override
    public TypeReflections types() {
        return DependencyInjectionModule.types( JETResources.class );
    }
}
