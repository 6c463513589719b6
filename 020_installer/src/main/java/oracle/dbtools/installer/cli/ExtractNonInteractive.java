/*
 * Resolves the script folder for an extract run without prompting, and reports through the log.
 * The Builder insists on a console and takes the command-line options, using an empty map when
 * none are set. extractCmdOptions then logs a title and returns the folder status together with
 * the folder under SCRIPT_FOLDER_OPTION. A missing or empty script-folder falls back to scripts
 * under the current directory, which getFolder creates when needed.
 */
package oracle.dbtools.installer.cli;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Objects;

import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.plugin.api.logging.Log;

public class ExtractNonInteractive extends BaseCLI {

    private final CommandConsole console;
    private final Map<String, String> cmdOptions;
    private final Log log;

    private ExtractNonInteractive(final CommandConsole console,final Log log, final Map<String, String> cmdOptions) {
        this.console = console;
        this.log = log;
        this.cmdOptions = cmdOptions;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ExtractNonInteractive)) {
            return false;
        }
        final ExtractNonInteractive other = (ExtractNonInteractive) obj;
        return Objects.equals(this.cmdOptions, other.cmdOptions);
    }

    @Override
    public int hashCode() {
        return Objects.hash(cmdOptions);
    }

    @Override
    public String toString() {
        return "ExtractNonInteractive [defaultSettings=" + this.cmdOptions + "]";
    }

    public Map<String,String> extractCmdOptions() throws Exception {

        displayExtractTitle();

        final ImmutableMap.Builder<String, String> installMap = Immutables.maps().builder();

        Map<String,String> scriptFolderMap = scriptFolderOption();
        installMap.add(scriptFolderMap);

        return installMap.build();
    }

    private Map<String,String> scriptFolderOption() throws IOException {

        String scriptFolder = getCommandOptions().get(ExtractOptions.SCRIPT_FOLDER_OPTION);
        if( NullOrEmpty.nullOrEmpty(scriptFolder) ) {
            // Default to "./scripts"
            scriptFolder = Paths.get(".","scripts").normalize().toAbsolutePath().toString();
            log.info(InstallCommandLineMessages.format("INFO_DEFAULT_SCRIPT_FOLDER", scriptFolder));
        }
        // Creation mode throws IOException for an existing path that is not a writable directory,
        // and creates a missing path.
        Map<String,String> logFolderMap = getFolder(log,scriptFolder,ExtractOptions.SCRIPT_FOLDER_OPTION,true);
        return Immutables.maps().builder().add(logFolderMap).build();
    }

    private Map<String, String> getCommandOptions() {
        return this.cmdOptions;
    }
    
    private void displayExtractTitle() throws IOException {
        log.info(InstallCommandLineMessages.format("NONINTERACTIVE_EXTRACT_TITLE", getProductNameVersion()));
        log.info(InstallCommandLineMessages.getString("EXTRACT_SUBTITLE")); 
    }
    
    /**
     * The console is checked here because build() does not check it.
     */
    public static Builder builder(CommandConsole console,Log log) throws IOException {
        if( console == null )
            throw new IOException(InstallCommandLineMessages.get("ERR_CONSOLE_MISSING")); 
        return new Builder(console,log);
    }

    public static class Builder {

        private final CommandConsole console;
        private final Log log;
      
        private Map<String,String> cmdOptions;
       
        Builder(CommandConsole console,Log log) {
            this.console = console;
            this.log = log;
        }
    
        public ExtractNonInteractive build() {
            // Null options become an empty map, so scriptFolderOption can call get on them
            // directly.
            if( cmdOptions == null )
                cmdOptions = Maps.empty();
           
            return new ExtractNonInteractive(this.console,this.log,this.cmdOptions);
        }

        public Builder cmdOptions(Map<String, String> settings) {
            this.cmdOptions = settings;
            return this;
        }
    }

}
