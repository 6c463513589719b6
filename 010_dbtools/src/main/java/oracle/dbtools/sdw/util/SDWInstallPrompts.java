/*
 * Shows one menu during an interactive install that asks which SDW features to enable, and returns
 * the key/value settings tied to the chosen entry. The menu is a static Prompt shared by all
 * instances. It has five entries, and each entry carries three setting pairs. Instances are
 * created in this order: builder, which rejects a null console, then optionally defaultValues,
 * then build. The console is what the menu is shown on.
 */
package oracle.dbtools.sdw.util;

import java.io.IOException;
import java.util.Map;

import oracle.dbtools.cmdline.Prompt;
import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.sdw.installer.SDWInstallMessages;

/**
 * Handle additional SDW custom configuration prompts during the install process.
 *
 */
public class SDWInstallPrompts
{

	private final CommandConsole console;
	private final Log log;
    private final Map<String, String> defaultSettings;

    private SDWInstallPrompts(CommandConsole console, Log log, Map<String, String> defaultSettings) {
        this.console = console;
        this.log = log;
        this.defaultSettings = defaultSettings;
    }

    /**
     * Abstract the SDW custom install prompts.
     *
     * @return Map<String, String> of SDW configuration settings
     * @throws IOException
     */
    public Map<String, String> sdwInstallPrompts() throws IOException
    {
    	// The chosen settings are returned in a new immutable map built from the menu's settings.
    	Map<String, String> featureMap = promptAdditionalFeatures();

		return Immutables.maps().builder().add(featureMap).build();
    }

	/**
	 * Prompts for additional SDW features.
	 *
	 *   <p><table border='1' cellpadding='5'><caption>Lowboy settings based on the option selected</caption>
	 *       <thead><tr><td>&nbsp;</td><td>0 = SQL Developer Web</td><td>1 = REST-enabled SQL</td><td>2 = Database API</td><td>3 = REST-enabled SQL + Database API</td><td colspan='2'>4 = None</td></tr></thead>
	 *       <tbody><tr><td nowrap='nowrap'><em>feature.sdw</em>&nbsp;</td><td>true</td><td>false</td><td>false</td><td>false</td><td colspan='2'>false</td></tr>
	 *       <tr><td><em>restEnabledSql.active</em>&nbsp;</td><td>true</td><td>true</td><td>false</td><td>true</td><td colspan='2'>false</td></tr>
	 *       <tr><td><em>database.api.enabled</em>&nbsp;</td><td>true</td><td>false</td><td>true</td><td>true</td><td colspan='2'>false</td></tr></tbody></table></p>
	 *
	 * @return Map
 	 * @throws IOException 
	 */
	private Map<String, String> promptAdditionalFeatures() throws IOException
    {
        // The choice string returned by prompt is the lookup key for getOptionSettings, so both
        // calls must use the same Prompt.
        String choice = SDW_FEATURE_PROMPT.prompt(console);
        Map<String, String> settings = SDW_FEATURE_PROMPT.getOptionSettings(choice);

        return settings;
	}

    /**
     * Each option's array is a flat list of alternating keys and values, so its length must stay
     * even. All five entries set the same three keys, so every choice gives a full set of three
     * settings. Example: the REST-enabled SQL entry gives feature.sdw=false,
     * restEnabledSql.active=true and database.api.enabled=false. The Prompt and its localized
     * messages are built once, when the class loads.
     */
    private static final Prompt SDW_FEATURE_PROMPT = Prompt.builder()
        	.headingInstruction(SDWInstallMessages.from( "PROMPT_ADD_FEATURE"))
            .addOption(SDWInstallMessages.from("OPTION_SQLDEV_WEB"), new String[]{SDWSettings.FEATURE_SDW, "true", 
                                                                 SDWSettings.REST_ENABLED_SQL, "true", 
                                                                 "database.api.enabled", "true"})
            .addOption(SDWInstallMessages.from("OPTION_REST_ENABLED_SQL"), new String[]{SDWSettings.FEATURE_SDW, "false",
                                            									SDWSettings.REST_ENABLED_SQL, "true", 
                                            									"database.api.enabled", "false"})
            .addOption(SDWInstallMessages.from("OPTION_DBAPI"), new String[]{SDWSettings.FEATURE_SDW, "false",
                                                               SDWSettings.REST_ENABLED_SQL, "false", 
                                                               "database.api.enabled", "true"})
            .addOption(SDWInstallMessages.from("OPTION_REST_ENABLED_DBAPI"), new String[]{SDWSettings.FEATURE_SDW, "false",
                                              									SDWSettings.REST_ENABLED_SQL, "true", 
                                              									"database.api.enabled", "true"})
            .addOption(SDWInstallMessages.from("OPTION_NONE"), new String[]{SDWSettings.FEATURE_SDW, "false", 
                                                               SDWSettings.REST_ENABLED_SQL, "false", 
                                                               "database.api.enabled", "false"})
            .build();
    
    /**
     * Create a web console prompts instance for SDW
     *
     * @param console a CommandConsole instance
     * @param log a Log instance
     *
     * @return builder for SDWInstallPrompts instance
     *
     * @throws IOException
     */
    public static Builder builder(CommandConsole console, Log log) throws IOException {

        // A null console is rejected before any builder exists, with the text of the
        // ERR_CONSOLE_NULL message, so build can never produce an instance that has no console to
        // show the menu on.
        if (console == null) {
            throw new IOException(SDWInstallMessages.getString("ERR_CONSOLE_NULL"));
        }

        return new Builder(console, log);
    }

    public static class Builder {
    	
        /**
         * Stays null unless defaultValues is called.
         */
        private Map<String, String> defaultValues;
        private final CommandConsole console;
        private final Log log;

        Builder(CommandConsole console, Log log)
		{
        	this.console = console;
        	this.log = log;
		}

        public SDWInstallPrompts build()
        {
            // A missing default map becomes an empty one, so instances never hold null.
            if (defaultValues == null)
            {
                defaultValues = Maps.empty();
            }
            return new SDWInstallPrompts( console, log, defaultValues );
        }

        public Builder defaultValues(Map<String, String> defaultValues)
        {
            this.defaultValues = defaultValues;
            return this;
        }
    }
}
