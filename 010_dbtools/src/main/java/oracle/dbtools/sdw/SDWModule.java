/*
 * Registers the SQL Developer Web module with the dependency-injection framework under its name,
 * naming the modules it needs and the classes it contributes. The framework reads dependencies()
 * for modules that must be present and types() for the settings, static resources, installer,
 * diagram servlets and data tool resources to instantiate.
 */
package oracle.dbtools.sdw;

import javax.inject.Named;

import oracle.adplineage.AAPLMDResources;
import oracle.avdesigner.ADPAVDResources;
import oracle.avdesigner.AutoAV;
import oracle.dataingest.ADPDIResources;
import oracle.dbtools.common.CommonModule;
import oracle.dbtools.common.jdbc.JDBCCommonModule;
import oracle.dbtools.conf.ConfModule;
import oracle.dbtools.crest.servlets.DiagramById;
import oracle.dbtools.crest.servlets.DiagramByIdAndOperation;
import oracle.dbtools.crest.servlets.Diagrams;
import oracle.dbtools.crest.servlets.MetadataDDLGen;
import oracle.dbtools.crest.servlets.MetadataDDLParse;
import oracle.dbtools.http.HttpModule;
import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.ModuleDependencies;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeReflections;
import oracle.dbtools.rest.RESTfulServicesModule;
import oracle.dbtools.sdw.resources.FileSystemResourcesProvider;
import oracle.dbtools.sdw.resources.SDWStaticResources;
import oracle.dbtools.sdw.util.SDWInstall;
import oracle.dbtools.sdw.util.SDWSettings;
import oracle.insights.AAPInsightResources;
import oracle.odimp.AAPODIMPResources;

/**
 * Registers the handlers of the SQL Developer Web services and modeler, with their settings, static content
 * and installation provider, and the data tools hosted with them.
 */
@Provides
@Named(SDWModule.NAME)
public class SDWModule implements DependencyInjectionModule {
    public static final String NAME = "oracle.dbtools.sdw";

    @Override
    public ModuleDependencies dependencies() {
        // Common, HTTP, configuration, JDBC and RESTful services modules, whose types these
        // classes rely on.
        return DependencyInjectionModule.requires(CommonModule.class, HttpModule.class, ConfModule.class, JDBCCommonModule.class,
                RESTfulServicesModule.class);
    }

    @Override
    public TypeReflections types() {
        // Among these, Diagrams, DiagramById and DiagramByIdAndOperation serve the diagram
        // resources, alongside the DDL generation and parsing servlets.
        return DependencyInjectionModule.types(SDWSettings.class, SDWStaticResources.class, FileSystemResourcesProvider.class,
                SDWInstall.class, SDWFormatter.class, SDWInsight.class, SDWWhoamI.class, SDWAutotrace.class, SDWChartResources.class,
                Diagrams.class, DiagramById.class, DiagramByIdAndOperation.class, MetadataDDLGen.class, MetadataDDLParse.class,
                AutoAV.class, ADPAVDResources.class, ADPDIResources.class, AAPLMDResources.class, AAPInsightResources.class,
                AAPODIMPResources.class);
    }
}
