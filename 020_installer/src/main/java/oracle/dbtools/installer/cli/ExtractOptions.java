/*
 * Names the options accepted by extract scripts and supplies their descriptions and types: i and
 * interactive as boolean flags, script-folder as a value. OPTIONS lists the same three names,
 * which ExtractCommandLine uses to read values back from a request.
 */
package oracle.dbtools.installer.cli;

import java.util.Set;

import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.plugin.api.install.InstallationOptions;

public class ExtractOptions {

    /**
     * Either form makes isInteractive choose prompting.
     */
    public static final String GLOBAL_INTERACTIVE_OPTION = "i";
    public static final String INTERACTIVE_OPTION = "interactive";

    /**
     * When this option is left out, non-interactive runs default to ./scripts.
     */
    public static final String SCRIPT_FOLDER_OPTION         = "script-folder"; // ./scripts
    

    private ExtractOptions() {

    }

    public InstallationOptions getOptions() {
    
        InstallationOptions.Builder options = InstallationOptions.builder()
                     .option(GLOBAL_INTERACTIVE_OPTION,InstallCommandLineMessages.from("DESCRIP_INTERACTIVE_OPTION"),boolean.class)
                     .option(INTERACTIVE_OPTION,InstallCommandLineMessages.from("DESCRIP_INTERACTIVE_OPTION"),boolean.class)
                     .option(SCRIPT_FOLDER_OPTION,InstallCommandLineMessages.from("DESCRIP_SCRIPT_FOLDER"));
        return options.build();
    }

    /**
     * Built once when the class loads; getOptions builds a fresh InstallationOptions on every
     * call.
     */
    public static final Set<String> OPTIONS = Immutables.sets().builder()
            .add(Iterables.iterable(GLOBAL_INTERACTIVE_OPTION,INTERACTIVE_OPTION,SCRIPT_FOLDER_OPTION))
            .build();

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        Builder() {
            
        }

        public ExtractOptions build() {
            return new ExtractOptions();
        }
    }
}
