package oracle.dbtools.plugin.api.install;

import java.util.Map;
import java.util.Set;

/**
 * prompts and validOptions declare Exception, so callers must handle any checked failure from
 * them. getCommandLineOptions and getOptions declare no checked exceptions.
 */
public interface InstallationProvider {
	/**
	 * return prompts for an install type for a plug in user interface
	 * @param type install type
	 * @param map install data
	 * @return prompts for the install type
	 * @throws Exception
	 */
	Map<String, String> prompts(InstallType type, Map<String, String> map) throws Exception;

	/**
	 * Return command line options
	 * @return command line options for this install type
	 */
	InstallationOptions getCommandLineOptions(InstallType type);

	/**
	 * return options
	 * @return set of options
	 */
	Set<String> getOptions();

	/**
	 * return if this is a valid installation
	 * @param data command line options
	 * @return true if options valid for an installation
	 * @throws Exception
	 */
	boolean validOptions(Map<String, String> data) throws Exception;
}
