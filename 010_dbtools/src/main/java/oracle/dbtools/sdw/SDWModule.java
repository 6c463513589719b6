package oracle.dbtools.sdw;

import javax.inject.Named;

import oracle.adplineage.AAPLMDResources;
import oracle.avdesigner.ADPAVDResources;
import oracle.avdesigner.AutoAV;
import oracle.dataingest.ADPDIResources;
import oracle.dbtools.common.CommonModule;
import oracle.dbtools.common.jdbc.JDBCCommonModule;
import oracle.dbtools.http.HttpModule;
import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.ModuleDependencies;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeReflections;
import oracle.insights.AAPInsightResources;
import oracle.odimp.AAPODIMPResources;

/**
 * Registers the handlers of the SQL Developer Web services and the data tools hosted with them.
 */
@Provides
@Named(SDWModule.NAME)
public class SDWModule implements DependencyInjectionModule {
    public static final String NAME = "oracle.dbtools.sdw";

    @Override
    public ModuleDependencies dependencies() {
        return DependencyInjectionModule.requires(CommonModule.class, HttpModule.class, JDBCCommonModule.class);
    }

    @Override
    public TypeReflections types() {
        return DependencyInjectionModule.types(AutoAV.class, ADPAVDResources.class, ADPDIResources.class,
                AAPLMDResources.class, AAPInsightResources.class, AAPODIMPResources.class);
    }
}
