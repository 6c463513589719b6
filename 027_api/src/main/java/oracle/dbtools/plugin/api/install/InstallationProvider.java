package oracle.dbtools.plugin.api.install;

import java.util.Map;
import java.util.Set;

import oracle.dbtools.plugin.api.conf.ConfigurationSetting;

/**
 * Callback service that provides values for selected items,
 * prompting for installation values from the user's console.
 * prompts and validOptions declare Exception, so callers must handle any checked failure from
 * them. getCommandLineOptions and getOptions declare no checked exceptions.
 */
public interface InstallationProvider {
   
   /**
    * Prompts the user (console I/O) to provide values for the selected items. 
    * return prompts for an install type for a plug in user interface
    * 
    * @param installType the kind of installation expected, if supported by the callback
    * @param installed additional information, such as how to present items,
    * that may have a bearing on the results
    * @return The map of installed items and other properties mapped as
    * Map&lt;<em>name</em>, <em>value</em>&gt;.
    * @throws Exception
    */
   Map<String, String> prompts(InstallType installType, Map<String, String> installed) throws Exception;
   
   /**
    * Non-interactive version, the callback service will parse values from here.
    * The user will not be prompted.
    * 
    * @param installType the kind of installation expected, if supported by the callback
    * @param cliValues the command line values in and out
    * @return The map of values
    * @throws Exception
    */ 
   public Map<String, String> nonInteractive(InstallType installType, Map<String, String> cliValues) throws Exception;
   /**
    * The options a caller may give for this install type on the command line, with descriptions,
    * secure flags and value types.
    * Return command line options
    * @return command line options for this install type
    */
   @SuppressWarnings("javadoc")
	public InstallationOptions getCommandLineOptions(InstallType installType);
   
    /**
     * The option names this provider understands.
     * return options
     * @return set of options
     */
    public Set<String> getOptions();
   
   /**
    * Prompts the user (console I/O) to provide values for the selected items. 
    * 
    * @param installType the kind of installation expected, if supported by the callback
    * @param installed additional information, such as how to present items,
    * that may have a bearing on the results
    * @param settings the configuration settings
    * @return The map of installed items and other properties mapped as
    * Map&lt;<em>name</em>, <em>value</em>&gt;.
    * @throws Exception
    */
   Map<String, String> prompts(InstallType installType, Map<String, String> installed, Map<String, ConfigurationSetting> settings) throws Exception;
   
   /**
    * Checks to see if all the required values have been set in the
    * {@code installed} settings map.
    * return if this is a valid installation
    * 
    * @param installed the installed values
    * @return {@code true} if the options are valid
    * @throws Exception
    */
   boolean validOptions(Map<String, String> installed) throws Exception;
}
