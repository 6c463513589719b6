/*
 * Implements the extract command, whose scripts subcommand copies the database script files
 * packaged under db/ in the running jar into a folder on disk. execute builds the command
 * definition from ExtractOptions and routes the extract and extract scripts invocations to their
 * handlers. It also turns an error carried in the exit status back into a thrown exception.
 * scriptsSubCommand collects the given options and takes either the prompting path through
 * ExtractPrompts or the silent path through ExtractNonInteractive. Both paths only resolve the
 * target folder and pass it to extractScriptsFromJar, which walks the jar entries, filters them
 * with isValidScript and writes each match through store.
 */
package oracle.dbtools.installer.cli;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.inject.Inject;

import oracle.dbtools.cmdline.CommandLine;
import oracle.dbtools.cmdline.CommandLineInterface;
import oracle.dbtools.cmdline.ShellCommand;
import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.secrets.Secrets;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.entrypoint.SystemState;
import oracle.dbtools.plugin.api.cmdline.CommandProvider;
import oracle.dbtools.plugin.api.cmdline.annotations.Command;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;
import oracle.dbtools.plugin.api.install.InstallationOptions;
import oracle.dbtools.plugin.api.io.IOStreams;
import oracle.dbtools.plugin.api.logging.Log;

@Provides
@Command(name = "extract",
		 description = @TranslatableText(type = InstallCommandLineMessages.class, id = "INSTALL_DESCRIPTION"),
        processArgs = true) 
public class ExtractCommandLine implements CommandProvider {

    /**
     * log receives command-level messages, streams copies entry bytes, and system supplies the
     * console and shell details.
     */
    private final Log log;
    private final IOStreams  streams;
    private final SystemState  system;

    private static final String EXTRACT_COMMAND = "extract";
    private static final String SCRIPTS = "scripts";
    /**
     * The trailing slash lets DB_FOLDER serve both as a class-path resource name and as a prefix
     * test on jar entry names.
     */
    private static final String DB_FOLDER = "db/";
    
    @Inject
    ExtractCommandLine(final Log log, final IOStreams streams, final SystemState system) {
        this.log = log;
        this.streams = streams;
        this.system = system;
    }

    @Override
    public int execute(Iterable<String> args) throws Exception {
        
        ShellCommand shell = ShellCommand.from(system);
        CommandLineInterface extractCLI = getExtractCLI();

        CommandLineInterface.Instance cli = extractCLI.shell(shell)
            .onInvoke(EXTRACT_COMMAND).call(this::extractCommand)
            .onInvoke(EXTRACT_COMMAND,SCRIPTS).call(this::scriptsSubCommand);

        // Handlers report failures in the status instead of throwing. An Exception is logged and
        // rethrown, while an Error is rethrown without logging, so callers still see the original
        // type.
        CommandLineInterface.ExitStatus status = cli.command(EXTRACT_COMMAND).execute(log, system, args);
        if( status.error().isPresent() ) {
            Throwable t = status.error().get();
            if( t instanceof Exception ) {
                log.severe(t.getLocalizedMessage());
                throw (Exception)t;
            } else {
                throw (Error)t;
            }
        }
        return status.status();
    }

    /**
     * Plain extract does no work itself. It hands over to the scripts handler through
     * request.next() only when scripts is among the arguments; otherwise it logs a hint with the
     * full shell command and reports scripts as missing.
     */
    private CommandLineInterface.ExitStatus extractCommand(CommandLineInterface.Request request) {
        if (request.isHelpOptionPresent()) { return request.usage(); }

        if( request.args().contains(SCRIPTS)) {
            return request.next();
        } else {
            request.log().info(InstallCommandLineMessages.getString("INFO_SPECIFY_SCRIPTS"));
            request.log().info(request.shell(EXTRACT_COMMAND,SCRIPTS));
            return request.missingArgument(SCRIPTS);
        }
    }

    private CommandLineInterface.ExitStatus scriptsSubCommand(CommandLineInterface.Request request) {
        if (request.isHelpOptionPresent()) { return request.usage(); }
        
        // Any failure while reading options or extracting becomes an error status here rather than
        // escaping the handler.
        try {
            Map<String, String> cmdLineOptions =  getSpecifiedOptions(request);
            if( !validOptions(cmdLineOptions) ) {
                throw new InstallerException(InstallCommandLineMessages.get("ERR_INVALID_OPTION"));
            }
            boolean interactive = isInteractive(request,cmdLineOptions);

            if( interactive ) {
                return interactiveExtract(request, cmdLineOptions);
            } else {
                return silentExtract(request,cmdLineOptions);
            }
        } catch (Exception e) {
            return request.error(e);
        }
    }

    private CommandLineInterface.ExitStatus interactiveExtract(CommandLineInterface.Request request, Map<String, String> cmdOptions) {

        try {
            // The console wraps system.console() with the shared Secrets instance. The
            // command-line values become prompt defaults, and only the script-folder answer is
            // used afterwards.
            CommandConsole console = CommandConsole.using(Secrets.getInstance(),
                    system.console());
            ExtractPrompts prompts = ExtractPrompts.builder(console,log).defaultValues(cmdOptions).build();
            Map<String, String> extractMap = prompts.extractPrompts();
            String scriptFolder = extractMap.get(ExtractOptions.SCRIPT_FOLDER_OPTION);
            return extractScriptsFromJar(request,scriptFolder);
        } catch( Exception e ) {
            request.log().severe(e.getLocalizedMessage());
            return request.error(e);
        }
    }

    private CommandLineInterface.ExitStatus silentExtract(CommandLineInterface.Request request, Map<String, String> cmdOptions) {

        try {
            // Same flow as interactiveExtract, but the folder comes from the options or from the
            // ./scripts default. A missing console fails in ExtractNonInteractive.builder before
            // any option is read.
            CommandConsole console = CommandConsole.using(Secrets.getInstance(),
                    system.console());
            ExtractNonInteractive extractlNonInteractive = ExtractNonInteractive.builder(console,log).cmdOptions(cmdOptions).build();
            Map<String,String> options = extractlNonInteractive.extractCmdOptions();
            String scriptFolder = options.get(ExtractOptions.SCRIPT_FOLDER_OPTION);
            return extractScriptsFromJar(request,scriptFolder);
        } catch( Exception e ) {
            request.log().severe(e.getLocalizedMessage());
            return request.error(e);
        }
    }

    /**
     * Copies only when the db/ resource is served from a jar, meaning its URI scheme contains jar.
     * Otherwise it logs EXTRACT_JAR_LOCATION and still returns ok without copying. The jar file is
     * located through this class's code source and read from the start as a zip.
     */
    private CommandLineInterface.ExitStatus extractScriptsFromJar(CommandLineInterface.Request request, String scriptFolder) {
        try {
            ClassLoader classLoader = getClass().getClassLoader();
            URI dbUri = classLoader.getResource(DB_FOLDER).toURI();
            request.log().fine("extractScriptsFromJar, dbUri=" + dbUri);

            if( !NullOrEmpty.nullOrEmpty(dbUri) && dbUri.getScheme().contains("jar") ) {
                String jarPath = getClass().getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
                request.log().fine("extractScriptsFromJar, jarPath=" + jarPath);

                try (ZipInputStream zip = new ZipInputStream(new FileInputStream(jarPath))) {
                    for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                        // This wrapper goes to store in place of zip. The same ZipInputStream
                        // keeps advancing with getNextEntry afterwards, and while positioned on an
                        // entry it yields only that entry's bytes.
                        final InputStream entryContent = Closeables.ignoreClose(zip);
                        // Backslashes become forward slashes so the prefix and folder tests in
                        // isValidScript match either separator style.
                        String name = entry.getName().replace('\\', '/');
                        if( isValidScript(name) ) {
                            store(name,entryContent,request,scriptFolder);
                        }
                        zip.closeEntry();
                    }
                }

            } else {
                request.log().warning(InstallCommandLineMessages.getString("EXTRACT_JAR_LOCATION"));
            }
            return request.ok();
        } catch( Exception e ) {
            request.log().severe(e.getLocalizedMessage());
            return request.error(e);
        }
    }

    /**
     * Matches names under db/ by suffix, or by the ords_pdbcs_upgrade_versions name. The folder exclusions use
     * substrings, so they apply at any depth.
     */
    private boolean isValidScript(String name) {
        // The offset argument skips one leading slash, so both db/x.sql and /db/x.sql pass. As an
        // example, db/upgrade/a.plb is kept, db/upgrade/templates/a.sql is dropped, and
        // db/readme.txt is dropped for its suffix.
        if( !name.startsWith(DB_FOLDER, name.startsWith("/") ? 1 : 0) ) {
            return false;
        }
        // Script files, except those under the configure, export, import and upgrade template folders
        if( (name.endsWith(".sql") || name.endsWith(".pls") || name.endsWith(".plb") ||
                name.contains("ords_pdbcs_upgrade_versions")) &&
                !( name.contains("db/configure/") ||
                    name.contains("db/export/") ||
                    name.contains("db/import/") ||
                    name.contains("db/upgrade/templates/") ) ) {
            return true;
        }
        return false;
    }

    /**
     * Strips the db/ prefix, one character longer when the name starts with a slash, and rebuilds
     * the remaining path under a scripts folder in the destination, unless the destination already
     * ends in /scripts. With destination /tmp/out or /tmp/out/scripts, the entry db/core/a.sql
     * both times lands at /tmp/out/scripts/core/a.sql.
     */
    private void store(final String source, final InputStream content, CommandLineInterface.Request request,String destScriptFolder) throws IOException {
        int len = source.startsWith("/") ? DB_FOLDER.length()+1 : DB_FOLDER.length();
        String sourcePath = source.substring(len);
        Path destPath = destScriptFolder.endsWith("/"+SCRIPTS) ? 
                                 Paths.get(destScriptFolder,sourcePath) :
                                 Paths.get(destScriptFolder,SCRIPTS,sourcePath);
        // The parent folder is made for each file because newOutputStream fails when the folder is
        // absent. An existing file at destPath is truncated and overwritten.
        Files.mkdirs(destPath.getParent());
        try (final OutputStream out = java.nio.file.Files.newOutputStream(destPath)) {
            streams.copy(content, out);
        }
        request.log().info(InstallCommandLineMessages.format("INFO_EXTRACT_SCRIPTS_TO",destPath));
    }

    private CommandLineInterface getExtractCLI() {
        // Options are declared between the inner scripts startCommand and the two closing
        // endCommand calls, one per option that ExtractOptions defines.
        CommandLineInterface.Definition definition = CommandLine.cli()
                .modify()
                .startCommand(EXTRACT_COMMAND, InstallCommandLineMessages.from("EXTRACT_DESCRIPTION"))
                        .startCommand(SCRIPTS,InstallCommandLineMessages.from("SCRIPTS_DESCRIPTION"));
        
        InstallationOptions extractOptions = ExtractOptions.builder().build().getOptions();
        Map<String, InstallationOptions.Option> optionsMap = extractOptions.getOptions();
        if( optionsMap != null ) {
            for(String name : optionsMap.keySet()) {
                InstallationOptions.Option option = optionsMap.get(name);
                CommandLineInterface.Option.Type type = getType(option.getType());
                definition = definition.option(name, option.getDescription(), type);
                log.fine("getExtractCLI, name=" + name + " description=" + option.getDescription().toString(Locale.getDefault())+" type=" + type);
            }
        }

        definition = definition.endCommand()
                          .endCommand();
        return definition.build();

    }

    /**
     * Null, and any class other than the boolean or int types, falls back to STRING. For example,
     * boolean.class on the interactive options gives BOOLEAN.
     */
    private CommandLineInterface.Option.Type getType(Class<?> type) {
        if( null == type || String.class == type ) {
            return CommandLineInterface.Option.Type.STRING;
        } else if( boolean.class == type || Boolean.class == type ) {
            return CommandLineInterface.Option.Type.BOOLEAN;
        } else if( int.class == type || Integer.class == type ) {
            return CommandLineInterface.Option.Type.INTEGER;
        } else {
            return CommandLineInterface.Option.Type.STRING;
        }
    }

    private boolean validOptions(Map<String, String> cmdOptions) throws Exception {
        return true;
    }

    /**
     * Each known option is read as a string, and only non-null values are kept, so the map holds
     * just the options the user supplied.
     */
    private Map<String,String> getSpecifiedOptions(CommandLineInterface.Request request) {
        ImmutableMap.Builder<String,String> cmdLineOptions = Immutables.maps().builder();
        for( String key : ExtractOptions.OPTIONS ) {
            String value = request.option(key).as(String.class);
            if( null != value ) {
                cmdLineOptions.add(key,value);
                log.fine("getSpecifiedOptions, key="+key+" value="+value);
            }
        }
        return cmdLineOptions.build();
    }

    /**
     * Prompting is chosen when the i or interactive option is present, or when no option was given
     * at all. Any other option on its own, such as only script-folder, selects the silent path.
     */
    private boolean isInteractive(CommandLineInterface.Request request, Map<String,String>cmdLineOptions) {
        boolean interactive = cmdLineOptions.containsKey(ExtractOptions.INTERACTIVE_OPTION) || 
                            cmdLineOptions.containsKey(ExtractOptions.GLOBAL_INTERACTIVE_OPTION);
        if( interactive ) {
            return true;
        }
        if( cmdLineOptions.size() == 0 ) {
            return true;
        } else {
            return false;
        }
    }
  
}
