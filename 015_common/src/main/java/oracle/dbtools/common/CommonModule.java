/*
 * Registers the common component's implementation classes with the dependency-injection framework
 * under the name held in NAME. The framework calls types() to get the classes it may instantiate;
 * the list is turned into TypeReflections by DependencyInjectionModule.types, then reopened with
 * modify() so the providers supplied by ImmutablesProvider can be appended before build() seals
 * it. The module itself carries @Provides and @Named so it can be located by that name.
 */
package oracle.dbtools.common;

import oracle.dbtools.common.version.Version;

import javax.inject.Named;

import oracle.dbtools.common.environment.OracleBaseImpl;
import oracle.dbtools.common.environment.SystemEnvironmentVariables;
import oracle.dbtools.common.immutables.impl.ImmutablesProvider;
import oracle.dbtools.common.json.FilterProvider;
import oracle.dbtools.common.json.ObjectMapper;
import oracle.dbtools.common.locale.LocalePreferencesProvider;
import oracle.dbtools.common.logging.JDKLogSink;
import oracle.dbtools.common.logging.JDKLoggerPipe;
import oracle.dbtools.common.logging.LogPipe;
import oracle.dbtools.common.reflect.ClassLoaderResourcesProvider;
import oracle.dbtools.common.secrets.Secrets;
import oracle.dbtools.common.tash.TashBeanGenerator;
import oracle.dbtools.common.tash.TashTemplatesProvider;
import oracle.dbtools.common.timing.ExecutionTimersProvider;
import oracle.dbtools.common.timing.LifetimesProvider;
import oracle.dbtools.common.timing.LogTimerReport;
import oracle.dbtools.common.timing.SystemTimingClock;
import oracle.dbtools.common.ucp.Connections;
import oracle.dbtools.common.ucp.UniversalConnectionPools;
import oracle.dbtools.common.uri.ContextPaths;
import oracle.dbtools.common.util.IOStreamsProvider;
import oracle.dbtools.common.xml.JAXBContextsProvider;
import oracle.dbtools.common.xml.JAXP;
import oracle.dbtools.common.xml.XMLParserV2;
import oracle.dbtools.common.xml.XMLSerializersProvider;
import oracle.dbtools.objects.impl.ObjectGraphsProvider;
import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeReflections;

/**
 * Common module for Common component.
 * 
 */
@Provides
@Named( CommonModule.NAME)
public class CommonModule implements DependencyInjectionModule
{
    public static final String NAME = "oracle.dbtools.common";

	/**
	 * Provide type implementations for the component.
	 */
    @Override
	public TypeReflections types()
	{
		// The class list is built first, then modify() reopens it so
		// ImmutablesProvider.providers() can be added, and build() produces the final
		// TypeReflections; build() must come last or the added providers are not part of the
		// result.
		return DependencyInjectionModule.types(

			// Common Types
			    OracleBaseImpl.class,
                FilterProvider.class,
                ObjectMapper.class,
                LocalePreferencesProvider.class,
				JDKLoggerPipe.class,
				JDKLogSink.class,
				LogPipe.class,
				ClassLoaderResourcesProvider.class,
				Secrets.class,
				TashBeanGenerator.class,
				TashTemplatesProvider.class,
                ExecutionTimersProvider.class,
                LifetimesProvider.class,
                LogTimerReport.class,
                SystemTimingClock.class,
                Connections.class,
                ContextPaths.class,
                IOStreamsProvider.class,
                Version.class,
                JAXBContextsProvider.class,
                JAXP.class,
				XMLParserV2.class,
				XMLSerializersProvider.class,
				ObjectGraphsProvider.class,

				// environment
				OracleBaseImpl.class,
				SystemEnvironmentVariables.class,
				FilterProvider.class,
				ObjectMapper.class,

				// ucp
				UniversalConnectionPools.class

		).modify().add(ImmutablesProvider.providers()).build();
	}

}
