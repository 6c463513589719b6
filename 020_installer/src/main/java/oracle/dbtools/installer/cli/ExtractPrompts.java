package oracle.dbtools.installer.cli;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.Map;

import oracle.dbtools.cmdline.Prompt;
import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Extract the users responses to command options
 * 
 * Prompts for:
 * 1. Script folder
 *
 */
public class ExtractPrompts extends BaseCLI {

	// Console
	private final CommandConsole console;
	
	// Log
	private final Log log;
	
	// Command Options
	private final Map<String, String> cmdOptions;
	
	private ExtractPrompts(final CommandConsole console, final Log log, final Map<String, String> cmdOptions) {
		this.console = console;
		this.log = log;
		this.cmdOptions = cmdOptions;
	}
	
	/**
	 * Prompt users for the extract options
	 * 
	 * @return - Options entered by user
	 * @throws IOException - Unable to read user-entered options 
	 */	
	public Map<String, String> extractPrompts() throws IOException {
		// Display title
		displayExtractTitle();
		
		// scripts Folder
		final Map<String, String> scriptsFolder = promptScriptFolder();
		
		// Add all prompts together
		return Immutables.maps().builder()
			.add(scriptsFolder)
			.build();

		
	}

	/**
	 * script Folder
	 * 
	 * @return - script-folder prompt
	 * @throws IOException - Unable to read user-entered options
	 */
	private Map<String, String> promptScriptFolder() throws IOException {
		// A blank or missing "script-folder" option counts as unset and falls back to the default
		// below.
		String defaultScriptFolder = getDefaultCmdOptions().get("script-folder"); 
		if (NullOrEmpty.nullOrEmpty(defaultScriptFolder)) {
			// Builds an absolute path for the current working directory, e.g. running from /home/u
			// gives /home/u/scripts, so the prompt shows a concrete folder.
			defaultScriptFolder = Paths.get(".", DEFAULT_SCRIPT_FOLDER_NAME)
				.normalize()
				.toAbsolutePath()
				.toString();
		}
		
		// The folder is entered under the "script-folder" key, the same key read above as the
		// default.
		final Map<String, String> scriptsFolderMap = promptFolder(this.console, this.log, SCRIPT_FOLDER_PROMPT, defaultScriptFolder, "script-folder",  true);

		return Immutables.maps().builder()
			.add(scriptsFolderMap)
			.build();		
	}

	
	/**
	 * Display Extract title and subtitle 
	 * @throws IOException - Unable to write to console
	 */
	private void displayExtractTitle() throws IOException {
	    this.console.println(InstallCommandLineMessages.from("PROMPT_EXTRACT_TITLE", getProductNameVersion())); //$NON-NLS-1$
	    this.console.println(InstallCommandLineMessages.from("EXTRACT_SUBTITLE")); //$NON-NLS-1$
	}
	
	private Map<String, String> getDefaultCmdOptions() {
		return this.cmdOptions;
	}
	
	public static class Builder {

		/* optional */
		private Map<String, String> cmdOptions;
		
		/* required */
		
		private final CommandConsole console;
		private final Log log;
		
	    Builder(CommandConsole console, Log log) {
	    	this.console = console;
	    	this.log = log;
	    }

	    public ExtractPrompts build() {
	    	
	    	// Swaps a null map for an empty one, so getDefaultCmdOptions never returns null and
	    	// the lookup on line 67 cannot throw.
	    	if (null == this.cmdOptions) this.cmdOptions = Maps.empty();
	    	
	    	return new ExtractPrompts(this.console, this.log, this.cmdOptions);
	    }
	    
	    /**
	     * Optional; when never called, build() supplies an empty map.
	     */
	    public Builder defaultValues(final Map<String, String> cmdOptions) {
	    	this.cmdOptions = cmdOptions;
	    	return this;
	    }
	}
	
	// Script Folder
	private final static Prompt SCRIPT_FOLDER_PROMPT = Prompt.builder()
		.instruction(InstallCommandLineMessages.from("PROMPT_SCRIPT_FOLDER")) //$NON-NLS-1$
		.build();
	public final static String DEFAULT_SCRIPT_FOLDER_NAME = "scripts"; 
	
	/* public static builder method */
	
	public static Builder builder(final CommandConsole console, final Log log) throws IOException  {
		// Fails here rather than at the first print, since every prompt writes through this
		// console. A null log is not checked.
		if (null == console) 
			throw new IOException(InstallCommandLineMessages.getString("ERR_CONSOLE_MISSING"));
		
		return new Builder(console, log);
	}
	
}
