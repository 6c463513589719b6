/*
 * Runs the install-cli command: it finds every InstallationProvider once at construction and
 * builds a command-line definition from the options those providers contribute. It then sends the
 * request to an install path or a repair path, depending on whether a bare "repair" argument is
 * present. Each path collects the given options, requires every provider to accept them, and
 * chooses a mode. The interactive mode merges answers from each provider's prompts, and the
 * non-interactive mode uses InstallNonInteractive with passwords read from the console. The
 * resulting settings map may be written to the configuration through LocalConfigSetup and is then
 * passed to Installation.installer. The provider map and the settings map are built in the
 * constructor and shared by every later step.
 */
package oracle.dbtools.installer.cli;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javax.inject.Inject;

import oracle.dbtools.cmdline.CommandLine;
import oracle.dbtools.cmdline.CommandLineInterface;
import oracle.dbtools.cmdline.ShellCommand;
import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.cmdline.io.CommandPrompt;
import oracle.dbtools.cmdline.io.CommandPromptValue;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.ImmutableSet;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.logging.LogSink;
import oracle.dbtools.common.secrets.Secrets;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Passwords;
import oracle.dbtools.common.util.SortedProperties;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.entrypoint.SystemState;
import oracle.dbtools.installer.conn.UserConnect;
import oracle.dbtools.plugin.api.cmdline.CommandProvider;
import oracle.dbtools.plugin.api.cmdline.annotations.Command;
import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.di.InstanceLocator;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;
import oracle.dbtools.plugin.api.install.InstallType;
import oracle.dbtools.plugin.api.install.InstallationOptions;
import oracle.dbtools.plugin.api.install.InstallationProvider;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.types.TypeQualifier;
import oracle.dbtools.plugin.api.types.TypeReflection;
import oracle.dbtools.plugin.api.types.TypeReflections;
import oracle.dbtools.standalone.StandaloneStart;

/**
 * This is the command line handler for the installation program, install-cli.
 *
 */
@Provides
@Command(
        name = "install-cli",
        description =
                @TranslatableText(
                        type = InstallCommandLineMessages.class,
                        id = "INSTALL_DESCRIPTION"
                ),
        processArgs = true
)
public class InstallCommandLine implements CommandProvider
{
	/**
	 * Configuration settings found as qualified singletons, kept in a TreeMap keyed by qualifier
	 * name so they stay sorted; LocalConfigSetup receives the whole map when the configuration is
	 * updated.
	 */
	private final Map<String, ConfigurationSetting> settings;
    /**
     * Keyed by each provider's fully qualified class name. Every loop that builds the command
     * line, collects options, validates them or prompts the user walks this one map.
     */
    private final Map<String, InstallationProvider> installProviders;
    /**
     * Folder from the startup configuration context, possibly null. When the user gives no
     * --config option, its absolute path becomes the "config" value.
     */
    private final Path defaultConfigFolder;

    /**
     * Level, sink and system state are kept only to pass to the standalone server after an
     * interactive install, and the system state also backs the shell and console.
     */
    private final Level level;
    private final Log log;
    private final LogSink sink;
    private final SystemState system;

    /**
     * Matches the map key of one provider, because keys are getClass().getName(). Only that
     * provider's interactive answers can stop the prompting or change the defaults passed to later
     * providers.
     */
    private final static String INSTALL_CLASS_KEY = "oracle.dbtools.installer.cli.Install";
    private final static String INSTALL_COMMAND = "install-cli";
    /**
     * Raw argument token that selects the repair definition in execute and diverts installUpgrade
     * away from installing.
     */
    private final static String REPAIR_COMMAND = "repair";

    @Inject
    InstallCommandLine(final Log log, final LogSink sink, final Level level,
                    final SystemState system,
                    final ConfigurationContext configurationContext,
                    final TypeReflections types,
                    final InstanceLocator instances
                    )
    {
        this.log = log;
        this.sink = sink;
        this.level = level;
        this.system = system;
        this.defaultConfigFolder = configurationContext.folder();
        // Must come after this.log is assigned, because provider discovery logs each provider it
        // loads.
        this.installProviders = getInstallProviders(types, instances);

        // When two settings share a qualifier name, the merge function keeps the first one seen,
        // so toMap never throws on duplicates.
        Map<String, ConfigurationSetting> settings =
                types.singletons().qualifiedInstances(ConfigurationSetting.class).stream()
                .collect(
                        Collectors.toMap(
                                q -> q.qualifier().name(),
                                q -> q.get(),
                                (setting1, setting2) -> setting1,
                                TreeMap::new
                        )
                );
        this.settings = settings;
    }

    @Override
    public int execute(final Iterable<String> args) throws Exception
    {
    	// Set from a plain scan of the raw arguments, so "install-cli repair --interactive" and
    	// "install-cli --interactive repair" both select the repair definition.
    	boolean repair = false;
    	
        // Command line handler for install-cli
        ShellCommand shell = ShellCommand.from(system);

        // Check the arguments for install-cli
        for ( String arg : args ) {
            log.fine("execute - Argument: " + arg);
            if (REPAIR_COMMAND.equals(arg))
            	repair = true;
        }
        
        if (defaultConfigFolder != null)
            log.fine("config folder: " + defaultConfigFolder.toAbsolutePath());
        
        // Two definitions are needed because providers can offer different options for INSTALL and
        // INSTALL_REPAIR, and each definition attaches them at a different level of the command
        // tree.
        CommandLineInterface installCLI = repair ? getInstallRepairCLI() : getInstallCLI();

        // Routes a bare install-cli invocation to installUpgrade and an install-cli repair
        // invocation to repair.
        CommandLineInterface.Instance cli = installCLI
                .shell(shell)
                .onInvoke(INSTALL_COMMAND)
                // install is the first argument
                .call(this::installUpgrade)
                .onInvoke(INSTALL_COMMAND, REPAIR_COMMAND)
                .call(this::repair);

        CommandLineInterface.ExitStatus status =
                cli.command(INSTALL_COMMAND).execute(this.log, this.system, args);

        // A failure recorded in the exit status is rethrown to the caller instead of being
        // returned as a status code; checked and runtime exceptions are thrown as they are.
        if (status.error().isPresent())
        {
            Throwable t = status.error().get();
            if (t instanceof Exception)
                throw (Exception)t;
            throw (Error)t;
        }
        return status.status();
    }

    private CommandLineInterface.ExitStatus installUpgrade(CommandLineInterface.Request request)
    {
        List<String> args = request.args();
        // Check the arguments for install-cli
        for ( String arg : args ) {
            log.fine("** installUpgrade Argument: " + arg);
        }

        // Help is answered before any option is read or validated, so it works even with bad
        // options.
        if (request.isHelpOptionPresent())
        {
            return request.usage();
        }

        // Check if REPAIR is specified
        if (request.args().contains(REPAIR_COMMAND))
        {
        	// Handled in the repair method
            return request.next();
        }
        
        try
        {
        	// Options are gathered from every provider and checked by all of them before the mode
        	// is chosen, so neither the interactive path nor the non-interactive path sees
        	// rejected input.
        	Map<String, String> cmdLineOptions = getSpecifiedOptions(request);

        	if (!validOptions(cmdLineOptions))
        	{
        		throw new InstallerException(InstallCommandLineMessages.get("ERR_INVALID_OPTION"));
        	}
        	
        	// Both paths report their own failures through the returned status.
        	boolean interactive = isInteractive(request, cmdLineOptions);
        	if (interactive)
        	{
        		return interactiveInstall(request, cmdLineOptions);
        	}
        	else 
        	{
        		return processInstall(request, cmdLineOptions);
        	}
        }
        catch (Exception e)
        {
        	return request.error(e);
        }
    }

    /**
     * Asks each provider in turn for its settings through prompts and merges all answers into one
     * map. After the install-class provider answers, its config folder replaces the one in the
     * defaults given to the providers prompted after it. When that provider answers installer=skip
     * or db-only=true, the loop stops and later providers are not prompted.
     */
    private CommandLineInterface.ExitStatus interactiveInstall(CommandLineInterface.Request request, Map<String, String> installOptions)
    {
        try
        {
            ImmutableMap.Builder<String, String> allSettings = Immutables.maps().builder();
            
            Map<String, String> defaultValues = installOptions;
            // Iterate thru each install provider
            for(String key : installProviders.keySet()) 
            {
            	InstallationProvider installProvider = installProviders.get(key);
                Map<String, String> installProviderSettings = installProvider.prompts(InstallType.INSTALL, defaultValues);
                allSettings.add(installProviderSettings);
                
                // Override defaultValues if install provider is for install-cli
                if(INSTALL_CLASS_KEY.equals(key))
                {
                	// Break out the loop if install is skipped
                	if ("skip".equals(installProviderSettings.get("installer")) ||
                			"true".equals(installProviderSettings.get("db-only")))
                		break;
                	// Set the config value
                	defaultValues = getInstallDefaultValues(installOptions, installProviderSettings);
                }
            }
            
            // Reads the builder before build, so it sees the answers of every provider prompted so
            // far; a skip ends the command successfully with nothing installed.
            if ("skip".equals(allSettings.get("installer")))
            	return request.ok();
            
            ImmutableMap<String, String> installSettings = allSettings.build();
            
            // Display all the install settings, without password values
            log.fine("\nDisplay all the interactive settings");
            for(String key : installSettings.keySet()) {
                log.fine("Settings key= " + key + " value= "
                        + (key.contains("password") ? "********" : installSettings.get(key)));
            }   
            
        	// The configuration is written when db-only is absent or exactly "false"; for example,
        	// db-only=true skips it and only the installation step runs.
        	boolean isUpdateConfig = (installSettings.get("db-only") == null || 
					"false".equals(installSettings.get("db-only"))) ? true : false;
            if (isUpdateConfig)
            {
                // A configuration failure is returned at once, so Installation.installer never
                // runs against a configuration that was not written.
                CommandLineInterface.ExitStatus configStatus = updateConfiguration(request, installSettings);
                if (configStatus.error().isPresent())
                    return configStatus;
            }

			// Install and upgrade
			Installation installation = new Installation(log);
			installation.installer(installSettings);

            // Check if it is standalone
            boolean isStandaloneMode = (installSettings.containsKey("standalone.mode") && 
					"true".equals(installSettings.get("standalone.mode"))) ? true : false;
			
            // If standalone is specified then start the tool
            if (isStandaloneMode)
            {
            	startStandalone(installSettings);
            }
            return request.ok();
        } catch ( Exception e) {
			e.getLocalizedMessage();
			return request.error(e);
		}
    }
    
    /**
     * Non-interactive install. Passwords for any admin-user or proxy-user option are read from the
     * console, added to the command-line options, and resolved into final settings by
     * InstallNonInteractive.installCmdOptions. It then follows the same skip, db-only and
     * configuration rules as the interactive path, but it never starts the server.
     */
    private CommandLineInterface.ExitStatus processInstall(CommandLineInterface.Request request, Map<String, String> installOptions)
    {
        try
        {
            Map<String, String> userMap = getUsersSecrets(request, installOptions);
            
            ImmutableMap.Builder<String, String> allOptions = Immutables.maps().builder()
            		.add(installOptions)
            		.add(userMap);

            CommandConsole console = CommandConsole.using(Secrets.getInstance(), system.console());
            InstallNonInteractive installNonInteractive = InstallNonInteractive.builder(console, log)
                    .cmdOptions(allOptions.build())
                    .installType(InstallType.INSTALL)
                    .build();

            // These resolved settings, not the raw options, decide skip and db-only and are passed
            // to the installer.
            Map<String, String> installSettings = installNonInteractive.installCmdOptions();
            
            if ("skip".equals(installSettings.get("installer")))
            	return request.ok();
            
        	boolean isUpdateConfig = (installSettings.get("db-only") == null 
        								|| "false".equals(installSettings.get("db-only"))) ? true : false;
            if (isUpdateConfig)
            {
                CommandLineInterface.ExitStatus configStatus = updateConfiguration(request, installSettings);
                if (configStatus.error().isPresent())
                    return configStatus;
            }

            // Installation and Upgrade
            Installation installation = new Installation(log);
            installation.installer(installSettings);

            // Instead of starting the server, the non-interactive path only logs how to run it.
            log.info(InstallCommandLineMessages.getString("INFO_RUN_STANDALONE_1"));
            log.info(InstallCommandLineMessages.getString("INFO_RUN_STANDALONE_2"));
            log.info(InstallCommandLineMessages.getString("INFO_RUN_STANDALONE_3"));
            return request.ok();
        } catch ( Exception e) {
        	e.getLocalizedMessage();
        	return request.error(e);
        }
    }
    
    /**
     * Mirrors installUpgrade for the repair subcommand: help first, then option gathering,
     * validation by every provider, and a choice between interactive and non-interactive repair.
     */
    private CommandLineInterface.ExitStatus repair(CommandLineInterface.Request request)
    {
        List<String> args = request.args();
        // Check the arguments for install-cli
        for ( String arg : args ) {
            log.fine("** repair Argument: " + arg);
        }

        if (request.isHelpOptionPresent())
        {
            return request.usage();
        }
        
        try
        {
        	Map<String, String> cmdLineOptions = getSpecifiedOptions(request);
        	
        	if (!validOptions(cmdLineOptions))
            {
            	throw new InstallerException(InstallCommandLineMessages.get("ERR_INVALID_OPTION"));
            }
            
        	boolean interactive = isInteractive(request, cmdLineOptions);

        	if (interactive)
        	{
        		return interactiveRepair(request, cmdLineOptions);
        	}
        	else 
        	{
        		return processRepair(request, cmdLineOptions);
        	}
        }
        catch (Exception e)
        {
        	return request.error(e);
        }
    }
    
    /**
     * Every provider is prompted with the original command-line options using INSTALL_REPAIR.
     * There is no skip or db-only check, no configuration update and no server start; the merged
     * answers go straight to the installer.
     */
    private CommandLineInterface.ExitStatus interactiveRepair(CommandLineInterface.Request request, Map<String, String> installOptions)
    {
        try
        {
            ImmutableMap.Builder<String, String> allSettings = Immutables.maps().builder();
            // Iterate thru each install provider
            for(String key : installProviders.keySet()) 
            {
            	InstallationProvider installProvider = installProviders.get(key);
                Map<String, String> installProviderSettings = installProvider.prompts(InstallType.INSTALL_REPAIR, installOptions);
                allSettings.add(installProviderSettings);
            }
            
            ImmutableMap<String, String> installSettings = allSettings.build();
            
            // Display all the install settings, without password values
            log.fine("\nDisplay all the interactive settings");
            for(String key : installSettings.keySet()) {
                log.fine("Settings key= " + key + " value= "
                        + (key.contains("password") ? "********" : installSettings.get(key)));
            }
            
            // Repair
            Installation installation = new Installation(log);
			installation.installer(installSettings);
            return request.ok();
        } catch ( Exception e) {
        	e.getLocalizedMessage();
        	return request.error(e);
        }
    }
    
    /**
     * Non-interactive repair takes its settings from InstallNonInteractive.repairCmdOptions and
     * honours installer=skip, but it never writes the configuration.
     */
    private CommandLineInterface.ExitStatus processRepair(CommandLineInterface.Request request, Map<String, String> installOptions)
    {
        try
        {
            Map<String, String> userMap = getUsersSecrets(request, installOptions);
            
            ImmutableMap.Builder<String, String> allOptions = Immutables.maps().builder()
            		.add(installOptions)
            		.add(userMap);

            CommandConsole console = CommandConsole.using(Secrets.getInstance(), system.console());
            InstallNonInteractive installNonInteractive = InstallNonInteractive.builder(console, log)
                    .cmdOptions(allOptions.build())
                    .installType(InstallType.INSTALL_REPAIR)
                    .build();

            Map<String, String> installSettings = installNonInteractive.repairCmdOptions();
            
            if ("skip".equals(installSettings.get("installer")))
            	return request.ok();
            
            // Repair
            Installation installation = new Installation(log);
            installation.installer(installSettings);
            return request.ok();
        } catch ( Exception e) {
        	e.getLocalizedMessage();
        	return request.error(e);
        }
    }
    
    /**
     * Wraps LocalConfigSetup so that a failure comes back as an error status, which both install
     * paths check before installing.
     */
    private CommandLineInterface.ExitStatus updateConfiguration(CommandLineInterface.Request request, Map<String, String> installSettings)
    {    	
    	try
		{
    		// A failure here is returned as a status, and callers stop the install when it
    		// carries an error.
    		LocalConfigSetup localConfig = new LocalConfigSetup(log, settings, installSettings);
        	localConfig.updateConfiguration();
            return request.ok();
		}
		catch (Exception e)
		{
			return request.error(e);
		}
    }
    
    /**
     * Starts the standalone server with the config folder chosen during the interactive install.
     * The folder must already hold a configuration, because the context is built with
     * requireConfiguration(true), and the server receives the latest state of that context.
     */
    private void startStandalone(Map<String, String> installSettings) throws Exception
    {
    	String configFldr = installSettings.get("config");
    	// A missing "config" entry makes Paths.get throw, and interactiveInstall turns that into
    	// an error status.
    	Path configPath = Paths.get(configFldr);
    	
    	ConfigurationContext configCtx =
                ConfigurationContext
                        .builder()
                        .requireConfiguration(true)
                        .using(configPath)
                        .build();

    	StandaloneStart serve = StandaloneStart.builder(log).build();
    	// The only property passed to setup is the config folder; the server settings come from
    	// the context's global settings.
    	Properties options = new SortedProperties();
    	options.put("config", configFldr);
        Properties props = serve.setup(configCtx.globalSettings(), options);

        serve.start(sink, level, system, configCtx.ensureLatest(), props);
    }

    /**
     * Builds the option map from the union of option names that providers declare, so a name
     * shared by several providers is read only once. Only options with a non-null value are kept.
     * When the user gave no --config and a default folder exists, config is added; for example,
     * "--db-hostname h" alone yields the keys db-hostname and config.
     */
    private Map<String, String> getSpecifiedOptions(CommandLineInterface.Request request)
    {
    	ImmutableMap.Builder<String, String> installOptions = Immutables.maps().builder();
    	ImmutableSet.Builder<String> cmdOptions = Immutables.sets().builder();
    	
    	for(String key : installProviders.keySet())
    	{
    		InstallationProvider installProvider = installProviders.get(key);
    		cmdOptions.add(installProvider.getOptions());
    	}
    	
    	Set<String> allOptions = cmdOptions.build();
    	for (String key : allOptions)
    	{
    		String value = request.option(key).as(String.class);
    		if (value != null)
    		{
    			installOptions.add(key, value);
                log.fine("User-specified command line options - Key: " + key + " Value: " + value);
    		}
    	}
    	
    	if(!installOptions.containsKey("config") && defaultConfigFolder != null)
    	{
    		installOptions.add("config", defaultConfigFolder.toAbsolutePath().toString());
            log.fine("Adding command line options - Key: config Value: " + defaultConfigFolder.toAbsolutePath().toString());    		
    	}			
    	return installOptions.build();
    }
    
    /**
     * Interactive mode is chosen when --interactive is set, or when config is the only option.
     * Because getSpecifiedOptions adds the default folder, a bare "install-cli" with a default
     * folder gives {config} and becomes interactive. With no default folder and no options, the
     * map is empty and the run is non-interactive.
     */
    private boolean isInteractive(CommandLineInterface.Request request, Map<String, String> cmdLineOptions)
    {
    	// Check for the --interactive option
    	boolean interactive = request.option("interactive").as(Boolean.class);
    	
    	if (interactive)
    		return true;
    	
    	// The same rule applies when the user typed only --config, because the map cannot tell a
    	// typed value from a default.
    	if (cmdLineOptions.size() == 1 && cmdLineOptions.containsKey("config"))
    		return true;
    	
    	return false;
    }
    
    /**
     * In the install tree, provider options are attached to install-cli itself and repair is added
     * as a subcommand with no options of its own.
     */
    private CommandLineInterface getInstallCLI()
    {
    	// Command Line deinition
        // install-cli
        // 		interactive
        //      repair
        
    	CommandLineInterface.Definition definition = CommandLine.cli()
    			.modify()
                .startCommand(INSTALL_COMMAND,
                        InstallCommandLineMessages.from("INSTALL_DESCRIPTION"));

    	// Adding available options from the Installation provider
    	for(String i : installProviders.keySet()) {
            InstallationProvider installProvider = installProviders.get(i);
            InstallationOptions installOptions = installProvider.getCommandLineOptions(InstallType.INSTALL);
            
            if ( installOptions != null ) {
                Map<String, InstallationOptions.Option> optionsMap = installOptions.getOptions();
                if (optionsMap != null) {
                    // For each InstallationProvider, iterate thru each option
                    for ( String name : optionsMap.keySet()) {
                        InstallationOptions.Option option = optionsMap.get(name);
                        // Each provider option is registered with a type derived from its Java
                        // class, so the parser converts the value before request.option reads it.
                        CommandLineInterface.Option.Type type = getType(option.getType());
                        definition = definition.option(name, option.getDescription(), type);
                        log.fine("installCLI - class=" + installProvider.getClass() + " name= " + name + 
                                        " description: " + option.getDescription().toString(Locale.getDefault()) +
                                        " type: " + type);
                    }
                }
            }
        }
    	// The first endCommand closes repair and the second closes install-cli.
    	definition = definition
    			.startCommand("repair",
    					InstallCommandLineMessages.from("REPAIR_DESCRIPTION"))
                .endCommand()
                .endCommand();

        // Building the command line definition
        CommandLineInterface installCLI = definition.build();
        return installCLI;
    }
    
    /**
     * In the repair tree, repair is nested inside install-cli and every INSTALL_REPAIR option is
     * attached to repair, so these options are parsed only after the repair token.
     */
    private CommandLineInterface getInstallRepairCLI()
    {
    	// Command Line deinition
        // install-cli
        //      repair
        //          interactive
    	
    	CommandLineInterface.Definition definition = CommandLine.cli()
    			.modify()
    			.startCommand(
    					INSTALL_COMMAND,
    					InstallCommandLineMessages.from("INSTALL_DESCRIPTION"))
    					.startCommand(
    							REPAIR_COMMAND,
    							InstallCommandLineMessages.from("REPAIR_DESCRIPTION"));
    	
    	for(String i : installProviders.keySet())
    	{
    		InstallationProvider installProvider = installProviders.get(i);
    		InstallationOptions installOptions = installProvider.getCommandLineOptions(InstallType.INSTALL_REPAIR);
    		if (installOptions != null) {
    			Map<String, InstallationOptions.Option> optionsMap = installOptions.getOptions();
    			if (optionsMap != null) {
    				for ( String name : optionsMap.keySet() ) {
    					InstallationOptions.Option option = optionsMap.get(name);
    					CommandLineInterface.Option.Type type = getType(option.getType());
    					definition = definition.option(name, option.getDescription(), type);
    					log.fine("repairCLI - class=" + installProvider.getClass() + " name= " + name + 
    			                        " description: " + option.getDescription().toString(Locale.getDefault()) +
    			                        " type: " + type);
    				}
    			}
    		}
    	}
    	// The first endCommand closes repair and the second closes install-cli.
    	definition = definition
    			.endCommand()
    			.endCommand();
    	// Building the command line definition
    	CommandLineInterface installCLI = definition.build();
    	
    	return installCLI;
    }
    
    /**
     * Every provider must accept the options, and checking stops at the first rejection. With no
     * providers the loop never runs and the result stays false.
     */
    private boolean validOptions(final Map<String, String> installOptions) throws Exception
    {
    	boolean valid = false;
    	
    	for(String key : installProviders.keySet()) {
    		InstallationProvider installProvider = installProviders.get(key);
			valid = installProvider.validOptions(installOptions);
			if (!valid)
				break;
         }
		return valid;
    }
    
    /**
     * When the install-class provider's answers contain a non-null config, that value is merged
     * into the command-line options and an immutable copy is returned; otherwise the original
     * options are returned unchanged.
     */
    private Map<String, String> getInstallDefaultValues(Map<String, String> cmdLineOptions, Map<String, String> installSettings)
    {
    	// If the config is provided in the install interactive UI, then override this in the default values for other providers
    	
    	Map<String, String> defaultMap = null;
    	if (installSettings != null && !installSettings.isEmpty() && installSettings.containsKey("config"))
    	{
    		String config = installSettings.get("config");
    		if (config != null)
    		{
    	    	Map<String, String> overrideMap = Maps.toMap("config", config);
    			defaultMap = Maps.merge(cmdLineOptions, overrideMap);
    		}
    	}
    	
    	if (defaultMap == null)
    		return cmdLineOptions;
    	
    	return Immutables.maps().builder().add(defaultMap).build();
    }
    
    /**
     * Convert Java class to CommandLineInterface.Option.Type
     * @param type the Java class of the option value
     * @return the matching option type, STRING when not recognized
     */
    private CommandLineInterface.Option.Type getType(final Class<?> type)
    {
		// A missing class is treated as text, and primitive and wrapper types map alike; for
		// example, both int and Integer give INTEGER, while a Long falls through to STRING.
		if (null == type || String.class == type) {
			return CommandLineInterface.Option.Type.STRING;
		} else if (boolean.class == type || Boolean.class == type) {
			return CommandLineInterface.Option.Type.BOOLEAN;
		} else if (int.class == type || Integer.class == type) {
			return CommandLineInterface.Option.Type.INTEGER;
		} else {
			return CommandLineInterface.Option.Type.STRING;
		}
    }
    
    /**
     * Discovers every type that provides InstallationProvider, creates it through the instance
     * locator and keys it by class name. Each provider is instantiated once here and reused for
     * the life of this command.
     */
    private Map<String, InstallationProvider> getInstallProviders(TypeReflections types, InstanceLocator instances)
    {
    	ImmutableMap.Builder<String, InstallationProvider> installProviderMap = Immutables.maps().builder();
    	
    	Set<TypeReflection<? extends InstallationProvider>> installProvTypes = null;
    	installProvTypes = types.selectType(TypeQualifier.provides(InstallationProvider.class));
    	for (TypeReflection<? extends InstallationProvider> t : installProvTypes) {
			InstallationProvider installProvider = (InstallationProvider) t.instantiator().load(instances);
			log.fine("Name=" + installProvider.getClass().getName() + " simple=" + installProvider.getClass().getSimpleName());
			installProviderMap.add(installProvider.getClass().getName(), installProvider);
		}

    	return installProviderMap.build();    	
    }
    
    
    /**
	 * Get the admin user and proxy user name and password information 
	 * @param request the command line request
	 * @param installOptions the command line options
	 * @return the user names and passwords entered for the specified users
	 */
	static Map<String, String> getUsersSecrets(CommandLineInterface.Request request, Map<String, String> installOptions)
	{
		// Prompts once on the request's console for each of admin-user and proxy-user present in
		// the options. Each password is stored in the settings names the installer expects, and
		// the map is empty when neither option was given.
		ImmutableMap.Builder<String, String> userMap = Immutables.maps().builder();
		
		// Only these two keys are collected, and the LinkedHashSet keeps them in the order the
		// option map yields them.
		final Set<String> users = new LinkedHashSet<>();
		for ( final String key : installOptions.keySet()) {
        	if ("admin-user".equals(key) || "proxy-user".equals(key)) {
        		users.add(key);
        	}
        }
		if (users.size() > 0) {
			// Both users are prompted through one stored-password prompt with the same secret
			// name.
			final String secretName = "secureNonInteractive";
			
			final Secrets secrets = Secrets.getInstance();
			CommandConsole console = CommandConsole.using(secrets, request.system().in(), request.system().out());
		    CommandPrompt<char[]> passwordInput =
		            CommandPrompt.storedPassword(
		            		secretName,
		                    InstallCommandLineMessages.from("PROMPT_DB_PASSWORD","")
		            );
			
			for (String name : users) {
				try {
					// A null prompt result or an empty password adds nothing for that user.
					CommandPromptValue<char[]> password = console.get(passwordInput);
					if (password != null) {
						String pwd = String.valueOf(password.get());
						if (!NullOrEmpty.nullOrEmpty(pwd)) {
							// The password is stored in its outgoing form with an '@' prefix, and
							// the same stored value is used for either user.
							pwd = '@' + Passwords.goingOut(pwd);
							if ("admin-user".equals(name)) {
								String username = installOptions.get(name);
								// The admin name given on the command line is passed through
								// UserConnect.checkUsername and stored as sys.user, with its
								// password under sys.password.
								username = UserConnect.checkUsername(username);
								userMap.add("sys.user", username);
								userMap.add("sys.password", pwd);
							} else if ("proxy-user".equals(name)) {
								// The name given for proxy-user is not read; a fixed account name
								// is written to both db.username and user.name.public, with the
								// password under user.public.password.
								userMap.add("db.username", "ORDS_PUBLIC_USER")
										.add("user.name.public", "ORDS_PUBLIC_USER").add("user.public.password", pwd);
							}
						}
						// Drops the local reference to the password string once its value has been
						// copied into the map.
						pwd = null;
					} // if password
				} catch (Exception e) {
					e.getLocalizedMessage();
				}
			}
		}

		return userMap.build();
	}
}
