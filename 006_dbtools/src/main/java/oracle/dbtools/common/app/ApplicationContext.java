/*
 * Assembles the application-scope service container, runs every ApplicationLifeCycle provider at
 * startup and shuts them down in reverse when closed. The web entry point (using with a
 * WebEmbedContext) reads optional servlet attributes holding explicit service types and instances.
 * It fills a Services.Builder with the system state, context path, servlet context and module
 * bindings, and resolves a ConfigurationContext. It then hands these to the public constructor and
 * stores the new context as a servlet attribute. The public constructor picks a Log, loads global
 * settings and registers configuration-derived bindings. The private constructor injects setting
 * values, builds the scope and starts the lifecycles.
 */
package oracle.dbtools.common.app;

import java.io.Closeable;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import javax.servlet.ServletContext;

import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.common.di.ServiceSet;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.logging.LogPipe;
import oracle.dbtools.common.logging.LogSink;
import oracle.dbtools.common.uri.ContextPath;
import oracle.dbtools.common.uri.ContextPaths;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.wallet.Wallet;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.conf.ConfigurationSettings;
import oracle.dbtools.entrypoint.EntryPointSink;
import oracle.dbtools.entrypoint.SystemState;
import oracle.dbtools.ords.embed.WebEmbedContext;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.InstanceProvider;
import oracle.dbtools.plugin.api.di.Instances;
import oracle.dbtools.plugin.api.i18n.LocalePreference;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.types.TypeQualifier;
import oracle.dbtools.plugin.api.types.TypeReflections;

/**
 * Bootstraps the application scope and drives its lifecycle.
 * 
 */
public class ApplicationContext implements Closeable
{
   /**
    * Java evaluates arguments left to right, so the Log is chosen and global settings are read
    * before withConfigurationContext adds the configuration folder or URI, wallet, context and
    * secrets bindings to the builder.
    */
   public ApplicationContext(ConfigurationContext configurationContext, Services.Builder services)
   {
      this(
            conf(
                  log(services), 
                  configurationContext), 
            withConfigurationContext(
                  configurationContext, 
                  services));
   }

   /**
    * Picks a Log by precedence: an explicitly bound Log first, then an EntryPointSink-backed pipe,
    * then a pipe built from a bound SystemState, and otherwise FallbackLog.
    */
   private static Log log(Services.Builder services)
   {
      // log first in descending order of precedence depending on availability
      // user provided Log
      InstanceProvider<Log> explicit = services.select(Log.class);
      if (explicit.isAvailable())
         return explicit.get();

      // from EntryPointSink
      InstanceProvider<LogSink> sink = services.select(LogSink.class);
      if (sink.isAvailable() && sink instanceof EntryPointSink)
      {
         EntryPointSink logSink = (EntryPointSink)sink;
         // LogPipe forwards to the sink and uses the clock from the sink's context.
         Log log = new LogPipe(logSink.context().clock(), logSink);
         return log;
      }

      // from system state
      InstanceProvider<SystemState> system = services.select(SystemState.class);
      if (system.isAvailable())
      {
         EntryPointSink logSink = EntryPointSink.using(system.get());
         Log log = new LogPipe(logSink.context().clock(), logSink);
         return log;
      }

      // fallback
      return FallbackLog.log();
   }

   /**
    * Reading global settings is fatal only for a REMOTE configuration, where the IOException is
    * wrapped in IllegalStateException. In any other state it is logged as severe and an empty map
    * is used, so startup continues with no settings.
    */
   private static Configuration conf(Log log, ConfigurationContext configurationContext)
   {
      try
      {
         return configurationContext.globalSettings();
      }
      catch (IOException e)
      {
         switch (configurationContext.state())
         {
         case REMOTE:
            throw new IllegalStateException(e);
         default:
            log.severe(e);           
            return ConfigurationMap.empty();
         }
      }
   }
   /**
    * Called directly by Builder, and through the public constructor by every other path; it
    * re-selects the Log from the same builder.
    */
   private ApplicationContext(Configuration conf, Services.Builder services)
   {
      Log log = log(services);
      ConfigurationSettings settings = new ConfigurationSettings(log, conf);
      // The JVM default locale and the default locale preference are bound before the builder is
      // built, so any service in the scope can inject them.
      services.set(Locale.class, Locale.getDefault());
      services.set(LocalePreference.class, oracle.dbtools.common.locale.LocalePreference.DEFAULT);
      
      // Setting values must be injected into the builder before build, because the built scope is
      // what lifecycles and later callers receive.
      Services.Builder withConfigurationSettingValues = settings.inject(services);
      this.services = withConfigurationSettingValues.build("Application Scope");

      // Each provider is started in the order acquireAll yields it. An exception from any startup
      // propagates out of the constructor and leaves later providers unstarted.
      Iterable<ApplicationLifeCycle> hasLifeCycles = this.services.acquireAll(APPLICATION_LIFECYCLE, true);
      for (ApplicationLifeCycle hasLifeCycle : hasLifeCycles)
      {
         hasLifeCycle.startup(this);
      }
   }

   /**
    * The providers are copied into a list because an Iterable cannot be walked backwards. The
    * scope is closed only after every shutdown returns, so shutdown code handed this context can
    * still reach its services.
    */
   public void close() throws IOException
   {
      List<ApplicationLifeCycle> all = new ArrayList<ApplicationLifeCycle>();
      Iterable<ApplicationLifeCycle> hasLifeCycles = services.acquireAll(APPLICATION_LIFECYCLE, true);
      Iterables.add(all, hasLifeCycles);

      // shut down in reverse order of startup
      ListIterator<ApplicationLifeCycle> iter = all.listIterator(all.size());
      while (iter.hasPrevious())
      {
         ApplicationLifeCycle hasLifeCycle = iter.previous();
         hasLifeCycle.shutdown(this);
      }
      services.close();
   }

   /**
    * Returns the scope built once in the constructor.
    */
   public Services services()
   {
      return services;
   }

   @Override
   public String toString()
   {
      StringBuilder builder = new StringBuilder();
      builder.append("ApplicationContext [services=");
      builder.append(services);
      builder.append("]");
      return builder.toString();
   }

   /**
    * Seeds a new builder with the service types ServiceSet discovers through the given class
    * loader.
    */
   public static Services.Builder using(ClassLoader classLoader)
   {
      ServiceSet services = ServiceSet.load(classLoader);
      return Services.builder().services(services);
   }

   /**
    * Collects a Configuration and a builder for the private constructor. Neither is checked for
    * null, and no configuration-context bindings are added on this path.
    */
   public static class Builder
   {
      public ApplicationContext build()
      {
         return new ApplicationContext(conf, services);
      }

      public Builder conf(Configuration conf)
      {
         this.conf = conf;
         return this;
      }

      public Builder services(Services.Builder services)
      {
         this.services = services;
         return this;
      }

      private Configuration conf;
      private Services.Builder services;
   }

   /**
    * Bindings are applied in this order: discovered service types, the INFO log level, and the
    * system state. Next come either the entry-point sink or the explicit instances, then the
    * context path and servlet context, and finally each module.
    */
   public static ApplicationContext using(WebEmbedContext embed, TypeReflections types, Iterable<DependencyInjectionModule> modules)
         throws IOException
   {
      ServletContext context = embed.servletContext();
      Services.Builder scope = services(embed, types);
      scope.set(Level.class, Level.INFO);

      SystemState system = system(embed);
      scope.set(SystemState.class, system);

      Instances explicitInstances = (Instances) context.getAttribute(INJECTABLE_INSTANCES);
      ConfigurationContext injected = null;
      if (explicitInstances == null)
      {
         // Without explicit instances, a sink derived from the system state injects itself, so
         // log() can find it as a LogSink.
         EntryPointSink.using(system).inject(scope);
      }
      else
      {
         for (Map.Entry<TypeQualifier<?>, InstanceProvider<?>> entry : explicitInstances.entries())
         {
            TypeQualifier<?> typeQualifier = entry.getKey();
            InstanceProvider<?> provider = entry.getValue();
            
            // Multi-valued providers are added instance by instance; single-valued ones are set,
            // which keeps one binding per qualifier.
            if (provider.hasMultiple())
            {
               for (Object instance : provider)
               {
                  scope.add(typeQualifier, instance);
               }
            }
            else
            {
               Object instance = provider.get();
               
               // An explicitly provided ConfigurationContext gets the resource-templates default
               // and is remembered, so it is used in place of building one from the servlet
               // context.
               if (PROVIDES_CONFIGURATION_CONTEXT.equals(typeQualifier))
               {
                  injected = enableResourceTemplates((ConfigurationContext)instance);
                  scope.set(typeQualifier, injected);
               }
               else
               {
                  scope.set(typeQualifier, instance);
               }
            }
         }
      }

      ContextPath contextPath = ContextPaths.instance().contextPath(context);
      scope.set(ContextPath.class, contextPath);
      scope.set(ServletContext.class, context);
      
      ConfigurationContext conf = injected == null ? configurationContext(embed) : injected;
      
      
      // Modules run after all explicit bindings are in place, so configureApplicationScope sees
      // them; each module is also registered itself along with its declared types.
      for (DependencyInjectionModule module : modules)
      {
         scope.add(DependencyInjectionModule.class, module);
         scope.add(module.types());
         module.configureApplicationScope(scope);
      }

      // With a ConfigurationContext argument this resolves to the public constructor, so the log,
      // settings and configuration bindings are derived here. The servlet attribute is set only
      // after every lifecycle has started.
      ApplicationContext app = new ApplicationContext(conf, scope);
      context.setAttribute(APPLICATION_CONTEXT, app);
      
      return app;
   }

   /**
    * An INJECTABLE_SERVICES attribute takes precedence. Without it, null or empty reflections fall
    * back to class-loader discovery; otherwise the given reflections supply the types.
    */
   @SuppressWarnings("unchecked")
   private static Services.Builder services(WebEmbedContext webapp, TypeReflections types)
   {
      ServletContext context = webapp.servletContext();
      Iterable<Class<?>> explicitServices = (Iterable<Class<?>>) context.getAttribute(INJECTABLE_SERVICES);
      Services.Builder scope = explicitServices == null
            ? NullOrEmpty.nullOrEmpty(types) ? using(context.getClassLoader()) : Services.builder().add(types) 
            : using(explicitServices);
      return scope;
   }

   
   /**
    * A ConfigurationContext found among explicit instances is returned as is, without the
    * resource-templates default. Otherwise one is built from the servlet context and embed
    * properties, with any explicitly supplied wallet (possibly null), and the default is then
    * applied.
    */
   private static ConfigurationContext configurationContext(WebEmbedContext embed) throws IOException
   {
      Wallet wallet = null;
      Instances explicitInstances = (Instances) embed.servletContext().getAttribute(INJECTABLE_INSTANCES);
      if (explicitInstances != null)
      {
         InstanceProvider<ConfigurationContext> existing = explicitInstances.select(ConfigurationContext.class);
         if (existing.isAvailable())
            return existing.get();
         
         wallet = (Wallet) explicitInstances.select(Wallet.class).getOrNull();
      }
      ConfigurationContext conf = enableResourceTemplates(ConfigurationContext.builder().wallet(wallet).using(embed.servletContext(), embed.getProperties()).build());
      return conf;
   }

   /**
    * The setting is derived only when absent; an explicit value of either kind is kept. For
    * example, a legacy context whose folder exists gets "true", while a local context, or a legacy
    * one with a missing folder, gets "false".
    */
   private static ConfigurationContext enableResourceTemplates(ConfigurationContext conf) throws IOException
   {
      Configuration settings = conf.globalSettings();
      String existing = settings.get("resource.templates.enabled");
      if (existing == null)
      {
         // setting not present, so derive it
         boolean enableResourceTemplates = false;
         // turn on templates only for an existing legacy configuration folder
         if (conf.isLegacy() && conf.folder() != null && Files.exists(conf.folder()))
            enableResourceTemplates = true;
         return conf.modify().override("resource.templates.enabled", Boolean.toString(enableResourceTemplates)).build();
      }
      return conf;
   }

   /**
    * Binds a Path named "secrets-folder" only when the setting is present and the path exists,
    * resolving it on the configuration folder's file system. If the settings cannot be read, the
    * failure is logged at fine level and no binding is made.
    */
   private static void injectSecrets(ConfigurationContext configurationContext, Services.Builder services)
   {
      try
      {
         String secrets = configurationContext.globalSettings().get("secrets-folder");
         if (secrets != null)
         {
            Path secretsPath = configurationContext.folder().getFileSystem().getPath(secrets);
            if (Files.exists(secretsPath))
               services.set(TypeQualifier.named(Path.class, "secrets-folder"), secretsPath);
         }
      }
      catch (IOException e)
      {
         // global settings could not be read
         configurationContext.log().fine(e);
      }
   }

   /**
    * The default state writes to the process's standard streams with no arguments. An explicit
    * SystemState is kept but copied with its arguments cleared.
    */
   private static SystemState system(WebEmbedContext embed)
   {
      ServletContext context = embed.servletContext();
      Instances explicitInstances = (Instances) context.getAttribute(INJECTABLE_INSTANCES);
      SystemState system = DEFAULT_WEB_SYSTEM_STATE;     
      if (explicitInstances != null)
      {
         InstanceProvider<SystemState> instance = explicitInstances.select(SystemState.class);
         if (instance.isAvailable())
            system = instance.get().modify().args(_NO_ARGS).build();       
      }
      return system;
   }

   /**
    * Builds a scope from a fixed list of types instead of class-loader discovery.
    */
   private static Services.Builder using(Iterable<Class<?>> services)
   {
      ServiceSet serviceSet = ServiceSet.types(services);
      return Services.builder().services(serviceSet);
   }

   /**
    * If either argument is null, the builder is returned untouched. REMOTE binds the configuration
    * URI, while LEGACY and LOCAL bind the folder, and any other state binds neither. The wallet is
    * bound only when non-null.
    */
   private static Services.Builder withConfigurationContext(ConfigurationContext configurationContext, Services.Builder services)
   {
      if (configurationContext != null && services != null)
      {
         switch (configurationContext.state())
         {
         case REMOTE:
            URI configurationURI = configurationContext.uri();
            services.set(NAMED_CONFIGURATION_URI, configurationURI);
            break;
         case LEGACY:
         case LOCAL:
            Path configurationFolder = configurationContext.folder();
            services.set(NAMED_CONFIGURATION_FOLDER, configurationFolder);
            break;
         default:
            break;
         }

         Wallet wallet = configurationContext.wallet();
         if (wallet != null)
            services.set(Wallet.class, wallet);

         services.set(ConfigurationContext.class, configurationContext);

         injectSecrets(configurationContext, services);
      }
      return services;
   }

   /**
    * The servlet attribute key under which the started context is stored is the class's fully
    * qualified name.
    */
   public static final String APPLICATION_CONTEXT = ApplicationContext.class.getName();

   /**
    * Servlet attribute keys an embedder can set: one holds an Instances of explicit bindings, and
    * the other holds an Iterable of service classes.
    */
   public static final String INJECTABLE_INSTANCES = "application.context.injectable.instances";
   public static final String INJECTABLE_SERVICES = "application.context.injectable.services";

   final static TypeQualifier<Path> NAMED_CONFIGURATION_FOLDER = TypeQualifier.named(Path.class, NamedDependencies.CONFIGURATION_FOLDER);

   private static final String[] _NO_ARGS = new String[]
   {
   };

   private static final TypeQualifier<ApplicationLifeCycle> APPLICATION_LIFECYCLE = TypeQualifier.provides(ApplicationLifeCycle.class);
   /**
    * Built once when the class loads, from the JVM-wide system state.
    */
   private static final SystemState DEFAULT_WEB_SYSTEM_STATE = SystemState.getInstance().modify().err(System.err).out(System.out).args(_NO_ARGS).build();
   private static final TypeQualifier<URI> NAMED_CONFIGURATION_URI = TypeQualifier.named(URI.class, NamedDependencies.CONFIGURATION_URI);
   private static final TypeQualifier<ConfigurationContext> PROVIDES_CONFIGURATION_CONTEXT = TypeQualifier.provides(ConfigurationContext.class);
   
   
   private final Services services;
}
