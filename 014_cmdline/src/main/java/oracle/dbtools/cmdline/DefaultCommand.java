/*
 * Runs the install command: it inspects the configuration folder to pick a first step (verify the
 * schema, migrate one of two older layouts, or run a fresh setup), then decides whether to launch
 * standalone mode. Each step is a sub-command whose class is looked up in the incoming values map
 * under its command name and built through the injected factory. Only a trimmed map of
 * install-related values is passed to it. The parameter file defaults to
 * params/ords_params.properties beside the war and is loaded into sorted properties. The
 * standalone choice may be written back to it, and a parameter file created by sqldev is deleted
 * when standalone is not started.
 */
package oracle.dbtools.cmdline;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import javax.inject.Inject;
import javax.inject.Named;

import oracle.dbtools.common.di.Factory;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.install.InstallerFilePermission;
import oracle.dbtools.common.util.Console;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.SortedProperties;
import oracle.dbtools.conf.legacy.LegacyConfiguration;
import oracle.dbtools.plugin.api.cmdline.CommandProvider;
import oracle.dbtools.plugin.api.cmdline.annotations.Argument;
import oracle.dbtools.plugin.api.cmdline.annotations.Command;
import oracle.dbtools.plugin.api.cmdline.annotations.Option;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;

@Provides
@Command(name = "install", 
description = @TranslatableText(type = CommandMessages.class,id = "DEFAULT_CMD_DESCRIPTION"),
options = {
		@Option(name = "parameterFile", 
			description = @TranslatableText(type = CommandMessages.class,id = "PARAMETERFILE")),
		@Option(name = "saveParameters", 
			hasArgument = false,
			description = @TranslatableText(type = CommandMessages.class,id = "RECORD_OPTION")),
		@Option(name = "silent", 
			hasArgument = false,
			description = @TranslatableText(type = CommandMessages.class,id = "SILENT_OPTION")),
		@Option(name = "logDir", 
			description = @TranslatableText(type = CommandMessages.class,id = "INSTALL_LOGDIR"))},
arguments = @Argument(name = "installtype", 
	description = @TranslatableText(type = CommandMessages.class,id = "INSTALL_TYPE"))
)
public class DefaultCommand implements CommandProvider {
	
	// The war path is kept as a File because getParamFile needs its parent directory to find the
	// default parameter file.
	@Inject
	public DefaultCommand(@Named("war") Path war, @Named("conf-folder") Path conf, Factory factory) {  
		this.war = war.toFile();
		this.conf = conf;
		this.factory = factory;
	}
	
	@Override
	public void execute(Map<String, Object> values) throws Exception {
				
		// A missing or empty installtype becomes "simple", so the rest of execute and the
		// sub-commands see an explicit value.
		String installType = getInstallType((String)values.get("installtype"));
				
		// Sub-commands receive only these six keys; each holds whatever the incoming map had for
		// it, so options the user did not give arrive as null.
		Map<String, Object> requiredValues = (Map<String, Object>)(Maps.builder().
					add("installer", values.get("installer")).
					add("installtype", installType).
					add("silent", values.get("silent")).
					add("parameterFile", values.get("parameterFile")).
					add("saveParameters", values.get("saveParameters")).
					add("logDir", values.get("logDir"))).
					build();
		
		// The decision order is: missing folder gives NEEDS_CONFIG; a configured folder gives
		// NEEDS_MIGRATE_V2 or VERIFY_SCHEMA; an unconfigured folder with apex-config.xml gives
		// NEEDS_MIGRATE_V1, and without it gives NEEDS_CONFIG.
		ConfigState state = configState(conf);
		switch (state) {
		case VERIFY_SCHEMA: {
			CommandProvider verifySchema = command(values, "verify-schema");
			verifySchema.execute(requiredValues);
			break;
		}
		case NEEDS_MIGRATE_V1: {
			// Migrate v1 to v2
			CommandProvider migrate = command(values, "migrate");
			migrate.execute(requiredValues);
			break;
		}
		case NEEDS_MIGRATE_V2: {
			// Migrate the v2 configuration
			CommandProvider migrateV2 = command(values, "migrateV2");
			migrateV2.execute(requiredValues);
			break;
		}
		case NEEDS_CONFIG: {
			CommandProvider setup = command(values, "setup");
			setup.execute(requiredValues);
			break;
		}
		// configState never returns CONFIGURED, so no sub-command runs for this case.
		default:
			break;
		}
        
		// An explicit parameter file that does not exist throws here. The default file may be
		// absent, in which case getProperties returns empty properties.
		String paramFile = getParamFile(values);
		Properties installProps = getProperties(paramFile);
		// A null "silent" value counts as false; a non-null value must be a Boolean or the cast
		// fails.
		boolean silent = values.get("silent") != null && (Boolean)values.get("silent");
        boolean startStandalone = false;
        
        // An existing configuration starts standalone only if the standalone properties exist;
        // otherwise the standalone mode is prompted for or read from the parameter file.
		if (state == ConfigState.VERIFY_SCHEMA && !isSqlDevCreator(installProps) && !silent && !ADVANCED.equals(installType) ) {
			startStandalone = standalonePropertiesExist();
		} else {
			// Fresh setups, migrations, sqldev-created parameter files, --silent runs and advanced
			// installs all reach this branch, which prompts for the mode or reads standalone.mode.
			startStandalone = standaloneModeParameter(values, installProps, paramFile);
		}
        
		if (startStandalone) {
			// The standalone command gets the loaded parameter properties and the state name
			// rather than the trimmed map passed to the earlier sub-command.
			Map<String, Object> standAloneValues = (Map<String, Object>)(Maps.builder().
				add("installtype", installType).
				add("parameterFile", values.get("parameterFile")).
				add("saveParameters", values.get("saveParameters")).
				add("install.params", installProps).
				add("config.state", state.toString()).build());			
			CommandProvider standalone = command(values, "standalone");
			standalone.execute(standAloneValues);
		} else {
			// Only a parameter file whose file.creator is sqldev is deleted; any other file is
			// left in place.
			cleanup(installProps, paramFile);
		}
	}
	
    Path apexConfigXml(Path home) {
        return home.resolve(APEX_CONFIG_XML);
    }	

    // The values map must hold a Class under cmdName; the factory creates a fresh provider
    // instance for every call.
    private CommandProvider command(Map<String, Object> cmds, String cmdName) {
        @SuppressWarnings("unchecked")
		Class<CommandProvider> type = (Class<CommandProvider>)cmds.get(cmdName);
        CommandProvider provider = (CommandProvider)factory.newInstance(type);
        
        return provider;		
	}

	private ConfigState configState(Path location) throws Exception  {
    	boolean exists = Files.exists(location);

        if (exists) {
            boolean configured = configured(location);
            if (configured) {
                if (needsMigrateV2(location)) {
                    return ConfigState.NEEDS_MIGRATE_V2;
                }
                
                return ConfigState.VERIFY_SCHEMA;
            } else {
                if(needsMigrateV1(location)) {
                	return ConfigState.NEEDS_MIGRATE_V1;
                }else {
                    return ConfigState.NEEDS_CONFIG;
                }
            }
        } else {
            return ConfigState.NEEDS_CONFIG;
        }
    	
    }
    
    // make sure to have complete config files
    private boolean configured(Path home) {
    	return LegacyConfiguration.isConfigured(home);
    }
    
    // v1 installation if apex-config.xml exist
    private boolean needsMigrateV1(Path home) {
        Path apexConfig = apexConfigXml(home);
    	return Files.exists(apexConfig);
    }

    // v2 installation if v2 params defined
    private boolean needsMigrateV2(Path home) throws Exception {
    	return LegacyConfiguration.isMigrateV2(home);
    }

    /**
     * Verify if standalone properties exist.
     * @return true if standalone properties exists, false otherwise
     * @throws IOException
     */
    private boolean standalonePropertiesExist() throws IOException {

        // The path is resolved against the configuration folder, so the check is
        // conf/standalone/standalone.properties.
        Path path = conf.resolve(STANDALONE_PROPERTIES);
        if (Files.exists(path)) {
        	return true;
        }

        return false;
    }
    
    
    /**
     * Prompt for the standalone mode, or read it from the parameters.
     * @param values
     * @param props
     * @param paramFileName
     * @return true if standalone mode should be started
     * @throws IOException
     */
    private boolean standaloneModeParameter(Map<String, Object> values, Properties props, String paramFileName) throws IOException {
        // The raw value is read before any prompt so the method can later tell whether the stored
        // value is missing or differs from the final choice.
        String standaloneMode = (String)props.get("standalone.mode");
    	boolean silentMode = isSilentMode(values);
   	   	Console console = Console.instance();
   	    // A prompt happens when a console exists and either the install type is not simple, or it
   	    // is simple without --silent and the file lacks standalone.mode. Example: installtype
   	    // simple, no --silent, key missing → prompt.
   	    boolean prompt = (!silentMode || promptMissingParam(values, props, "standalone.mode")) && console != null;
   	    boolean isStandalone = false;
		if (prompt) {
	   	   	// Answer "1" means standalone; "2" or any other answer means not standalone.
	   	   	String choice = STANDALONE.prompt(console);
	   	   	if ("1".equals(choice)) {
	   	   		isStandalone = true;
	   	   	} else {
	   	   		isStandalone = false;
	   	   	}	   	   
	   } else if (!silentMode) {
	   		// Non-silent modes need an interactive console, so reaching here without one is an
	   		// error.
	   		throw new InstallerException(CommandMessages.getString("ERR_NO_CONSOLE"));
	   }	else {
		   
	    	// In silent mode the file must hold exactly "true" or "false"; "TRUE" or "yes" are
	    	// rejected, not defaulted.
	    	String isStandaloneStr = props.getProperty("standalone.mode");
	    	if ( NullOrEmpty.nullOrEmpty(isStandaloneStr) ) {
	    		throw new InstallerException(CommandMessages.format("ERR_MISSING_PARAM", "standalone.mode"));
	    	} else if ( !"true".equals(isStandaloneStr) && !"false".equals(isStandaloneStr) ) {
	    		throw new InstallerException(CommandMessages.format("ERR_PARAM_INVALID_VALUE", "standalone.mode", isStandaloneStr));
	    	} else {
	    		isStandalone = Boolean.valueOf(isStandaloneStr);
	    	}
	    }

	 	// save the chosen standalone mode to the parameter file
	    boolean saveParameters = values.get("saveParameters") != null && (Boolean)values.get("saveParameters");
	    
	    // The file is rewritten only when saveParameters is set and the stored value is missing or
	    // differs. Example: stored "false", user answers 1 → standalone.mode becomes "true".
	    if( !NullOrEmpty.nullOrEmpty(paramFileName) &&
	    	saveParameters && 
		    (NullOrEmpty.nullOrEmpty(standaloneMode) ||
		    (Boolean.parseBoolean(standaloneMode) != isStandalone))) {
		    	props.put("standalone.mode", Boolean.toString(isStandalone));
		    	writeProperties(props, paramFileName);
		    }
	    
	    return isStandalone;
	 	
    }

	private String getParamFile(Map<String, Object> values)
			throws IOException {
		
	    String paramFile = (String)values.get("parameterFile");
	    if ( !NullOrEmpty.nullOrEmpty(paramFile) ){
		    File pFile = Files.file(paramFile);
		    if (!pFile.exists()) {
		    	throw new IOException(CommandMessages.getString("ERR_FILE_NOT_FOUND"));
		    }
	    } else {
	    	// try default ords_params file in the params dir next to the war
		    paramFile = Files.file(war.getParentFile(), "params/ords_params.properties").getAbsolutePath();
	    } 
	    
		return paramFile;
	}

	/**
	 * install type can be simple or advanced
	 * @param installType
	 * @return
	 */
	private String getInstallType(String installType) {
		
		if (NullOrEmpty.nullOrEmpty(installType)) 
			return "simple";
		else {
			return installType;
		}
		
	}

	// A missing or empty name, or a file that does not exist, yields empty properties instead of
	// an error.
	private Properties getProperties(String filename)
			throws IOException {
		Properties properties = new SortedProperties();
		if ( !NullOrEmpty.nullOrEmpty(filename) ) {
			File file = Files.file(filename);
			if ( file.exists() ) {
				try (InputStream in = Files.inputStream(file)) {
					properties.load(in);
				}
			}
		}			
		return properties;
	}

	private void writeProperties(Properties properties, String filename)
			throws IOException {
		if ( !NullOrEmpty.nullOrEmpty(filename) && properties != null) {
			File file = Files.file(filename);
			// The whole file is overwritten with every property, not just the changed key, then
			// its permissions are set. Properties.store also writes a date comment line.
			try (OutputStream  out = Files.outputStream(file)) {
				properties.store(out, null);
				InstallerFilePermission.parameterFilePermision(file.toPath());
			}			
		}
	}

	private void cleanup(Properties props, String filename) throws IOException {
		// remove parameter file
		if ( !NullOrEmpty.nullOrEmpty(filename) ) {
			if ( props != null &&
			    isSqlDevCreator(props)) {
				    
			        File sqldevFile = Files.file(filename);
					if (sqldevFile.exists()) {
						sqldevFile.delete();
					}
			}
		}
	}
    
	// Reads the raw incoming install type, so missing, empty or "simple" count as silent;
	// "advanced" or any other value does not.
	private boolean isSilentMode(Map<String, Object> values) {
        String installType = (String)values.get("installtype");
        
    	if ( NullOrEmpty.nullOrEmpty(installType) || "simple".equals(installType))
    		return true;
    	else
    		return false;    	
    }
    
    // In simple mode without --silent, a key missing from the parameter file still causes a prompt
    // instead of an error.
    private boolean promptMissingParam(Map<String, Object> values, Properties props, String key) {
    	
        boolean silentOption = values.get("silent") != null && (Boolean)values.get("silent");
        
    	if ( !silentOption && isSilentMode(values) && NullOrEmpty.nullOrEmpty(props.getProperty(key)))
    		return true;
    	else
    		return false;
    }
    
    // Uses get rather than getProperty, so only a String value stored directly under file.creator
    // is checked.
    private boolean isSqlDevCreator(Properties props) {
		String paramCreator = (String)props.get("file.creator");
		if ("sqldev".equals(paramCreator)) {
			return true;
		} else {
			return false;
		}
    }
    
    private final File war;
    private final Path conf;
    private final Factory factory;
	
    // Outcomes of inspecting the configuration folder, each mapped in execute to the sub-command
    // that runs first.
    private enum ConfigState {
    	CONFIGURED,
    	NEEDS_CONFIG,
    	NEEDS_MIGRATE_V1,
    	NEEDS_MIGRATE_V2,
    	VERIFY_SCHEMA
    }
    
    // Asks whether to start standalone mode, the default answer is 1
    private static final PromptLegacy STANDALONE = PromptLegacy.prompt("PROMPT_START_STANDALONE", "1", 
        new String[] { "1", "2" } );
    
    // Relative to the configuration folder.
    private static final String STANDALONE_PROPERTIES = "standalone/standalone.properties";
    private static final String APEX_CONFIG_XML = "apex-config.xml";
    private static final String ADVANCED = "advanced" ;
}
