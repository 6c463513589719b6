/*
 * Runs the product's command line: main wraps the process streams and arguments in a SystemState,
 * a Builder yields a CommandLine, and execute prepends any prefix commands, parses the result
 * against the static root definition and hands each parsed request to dispatch. dispatch builds a
 * fresh ApplicationContext per request, holding a console, configuration, log and the system
 * streams, then asks that context's Dispatcher to show help, print the version or run the named
 * CommandProvider. The outcome comes back as an ExitStatus, which execute passes to the onExit
 * callback; in main that callback prints errors and sets the process exit code.
 */
package oracle.dbtools.cmdline;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.URL;
import java.nio.file.Path;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.inject.Inject;

import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.cmdline.io.CommandConsoleRecording;
import oracle.dbtools.common.Translatables;
import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.common.app.ApplicationLifeCycle;
import oracle.dbtools.common.di.ServiceSet;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.logging.LogPipe;
import oracle.dbtools.common.util.Console;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.common.util.PrintTrait;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.common.version.Version;
import oracle.dbtools.common.wallet.Wallet;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.entrypoint.EntryPointSink;
import oracle.dbtools.entrypoint.SystemState;
import oracle.dbtools.plugin.api.cmdline.CommandProvider;
import oracle.dbtools.plugin.api.cmdline.annotations.Command;
import oracle.dbtools.plugin.api.di.InstanceLocator;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.Translatable;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.types.TypeLocator;
import oracle.dbtools.plugin.api.types.TypeQualifier;
import oracle.dbtools.plugin.api.types.TypeReflection;

public class CommandLine {

    public static class Builder {

        /**
         * Receives the status of each execute call whose parsing returns one; the default does
         * nothing with it.
         */
        private Consumer<CommandLineInterface.ExitStatus> onExit;

        /**
         * Arguments placed before the caller's own in execute; for example, with("config")
         * followed by execute("list") parses config list.
         */
        private List<String> prefixCommands;

        private Services.Builder services;

        private SystemState system;

        private Builder(SystemState system, Services.Builder services) {
            this.system = system;

            // using passes null here, so a CommandLine built without services(...) starts from a
            // new Services builder.
            this.services = services == null ? Services.builder() : services;

            onExit = e -> {
            };

            prefixCommands = Collections.emptyList();
        }

        public CommandLine build() {
            return new CommandLine(system, services, prefixCommands, onExit);
        }

        public Builder onExit(Consumer<CommandLineInterface.ExitStatus> _onExit) {
            onExit = _onExit;
            return this;
        }

        public Services.Builder services() {
            return services;
        }

        public Builder services(Services.Builder _services) {
            services = _services;
            return this;
        }

        public Builder system(SystemState _system) {
            system = _system;
            return this;
        }

        public Builder with(Collection<String> _prefixCommands) {
            // Copied into a new list, so later changes to the caller's collection do not alter the
            // prefix.
            prefixCommands = new ArrayList<>(_prefixCommands);
            return this;
        }

        public Builder with(String... _prefixCommands) {
            return with(Arrays.asList(_prefixCommands));
        }
    }

    /**
     * Instance used for actual command dispatch. Instances are not shared and are
     * constructed as part of the application context for each command processed.
     * Each application context exists for a single command request. This class is
     * essentially a stateless command locator.
     *
     */
    @Provides
    static class Dispatcher {

        private final InstanceLocator instances;

        private final TypeLocator types;

        @Inject
        Dispatcher(TypeLocator _types, InstanceLocator _instances) {
            types = _types;
            instances = _instances;
        }

        /**
         * Checks run in a fixed order: help wins over version, and both are answered before any
         * command name is read, so a request with the help option and a command name prints usage
         * instead of running the command.
         */
        CommandLineInterface.ExitStatus execute(CommandLineInterface.Request request) throws Exception {
            if (request.isHelpOptionPresent()) {
                return usage(request);
            }
            if (request.option("version").isPresent()) {
                return version(request);
            }
            // Only at this point do we have to actually worry about the root command
            //
            String command = Iterables.first(request.args());
            // An empty argument list also prints usage and returns an OK status.
            if (command == null) {
                return usage(request);
            }

            // Rebuilt on each request by keying every provided CommandProvider type on its Command
            // annotation name; Collectors.toMap throws IllegalStateException if two providers
            // share a name.
            Map<String, TypeReflection<? extends CommandProvider>> commands = types.selectType(TypeQualifier.provides(CommandProvider.class))
                    .stream().collect(Collectors.toMap((t) -> t.getAnnotation(Command.class).name(), (t) -> t));

            TypeReflection<? extends CommandProvider> commandProviderType = commands.get(command);
            if (commandProviderType != null) {
                // Only the matched provider is instantiated, through the InstanceLocator.
                CommandProvider commandProvider = commandProviderType.instantiator().load(instances);

                Command c = commandProviderType.getAnnotation(Command.class);
                // A provider whose annotation enables processArgs reads the raw arguments itself.
                if (c.processArgs()) {
                    // Iterables.first took the command name above; the provider gets
                    // Iterables.subsequent of the arguments with no further parsing.
                    Iterable<String> args = Iterables.subsequent(request.args());
                    return CommandLineInterface.ExitStatus.of(request, commandProvider.execute(args));
                }
                // The others take their values as a map read against their annotation.
                return CommandLineInterface.ExitStatus.of(request, Commands.execute(commandProvider, c, Iterables.subsequent(request.args()), commands));
            }
            // An unknown name is thrown, not returned; dispatch catches it and turns it into an
            // error status.
            throw request.unknown(command);
        }

        private CommandLineInterface.ExitStatus usage(CommandLineInterface.Request request) {
            // Help lists the root options plus one sub-command entry per documented provider.
            CommandLineInterface cli = withSubCommands(request.command());
            String usage = cli.help(Locale.getDefault(), request.shell());

            request.system().out().println(usage);

            return request.ok();
        }

        private CommandLineInterface withSubCommands(CommandLineInterface command) {
            CommandLineInterface.Definition def = command.modify();

            for (TypeReflection<? extends CommandProvider> type : types.selectType(TypeQualifier.provides(CommandProvider.class))) {
                Command cmd = type.getAnnotation(Command.class);
                // Undocumented commands are left out of help only; execute still finds them by
                // name, because its map ignores this flag.
                if (cmd.documented()) {
                    String name = cmd.name();
                    Translatable description = Translatables.valueOf(cmd.description());

                    def.startCommand(name, description).endCommand();
                }
            }
            return def.build();
        }

        private CommandLineInterface.ExitStatus version(CommandLineInterface.Request request) {
            try {
                PrintTrait console = request.out();

                // Prints the product name and version separated by a space, on one line.
                console.append(Version.INSTANCE.getProductName() + ' ' + Version.INSTANCE.getVersion());
                console.append("\n");

                return request.ok();
            } catch (IOException e) {
                return request.error(e);
            }
        }
    }

    private final Consumer<CommandLineInterface.ExitStatus> onExit;

    private final List<String> prefixCommands;

    private final Services.Builder services;

    private final SystemState system;

    private CommandLine(SystemState _system, Services.Builder _services, List<String> _prefixCommands,
            Consumer<CommandLineInterface.ExitStatus> _onExit) {
        system = _system;
        // SystemState is fixed to this instance's system and Dispatcher is registered here; the
        // same builder is reused for every request's context.
        services = _services.set(SystemState.class, system).add(Dispatcher.class);
        prefixCommands = _prefixCommands;
        onExit = _onExit;
    }

    public void execute(Iterable<String> args) throws Exception {
        // Prefix commands come first, followed by the caller's arguments, in a new list on each
        // call.
        List<String> completeArgs = new ArrayList<>(prefixCommands);
        Iterables.add(completeArgs, args);

        ShellCommand shell = ShellCommand.from(system);
        // The shared static definition gets this system's shell and routes each parsed request to
        // dispatch.
        CommandLineInterface.Instance cli = cli().shell(shell).onInvoke().call(this::dispatch);

        EntryPointSink sink = EntryPointSink.using(system);
        Log log = new LogPipe(system.clock(), sink);
        // This log, built on the system clock and an entry point sink, is the one cli.execute
        // receives; the per-request log is made later in prepareApplicationContext.
        CommandLineInterface.ExitStatus exitStatus = cli.execute(log, system, completeArgs);

        // Called once cli.execute returns, for success and error statuses alike.
        onExit.accept(exitStatus);
    }

    public void execute(String... args) throws Exception {
        execute(Arrays.asList(args));
    }

    public Builder modify() {
        // The new builder starts from this instance's services and onExit, but with no prefix
        // commands, because the Builder constructor resets them.
        return new Builder(system, services.build().modify()).onExit(onExit);
    }

    private CommandLineInterface.ExitStatus dispatch(CommandLineInterface.Request request) {
        try {
            // A separate ApplicationContext per request, built on the shared services builder.
            ApplicationContext appContext = prepareApplicationContext(request, services);
            try {
                Log log = appContext.services().acquire(Log.class);

                // The request is rebound to the context's Log before the Dispatcher sees it.
                CommandLineInterface.ExitStatus status = appContext.services().acquire(Dispatcher.class).execute(request.using(log));

                return status;
            } finally {
                // Closed even when the command throws.
                appContext.close();
            }
        } catch (Exception e) {
            // Any exception, including context setup failures and unknown commands, is reported as
            // an error status rather than propagated to execute.
            return request.error(e);
        }
    }

    private ApplicationContext prepareApplicationContext(CommandLineInterface.Request request, Services.Builder scopeBuilder)
            throws IOException {
        SystemState system = request.system();

        EntryPointSink sink = EntryPointSink.using(system);
        // The sink adds its services to the builder before the builder's service set is read
        // below.
        sink.inject(scopeBuilder);

        // This per-request log uses the sink context's clock rather than the system clock used in
        // execute.
        LogPipe log = new LogPipe(sink.context().clock(), sink);

        CommandConsole console = console(request);

        ConfigurationContext conf = configurationContext(log, request);

        ShellCommand shellCommand = ShellCommand.from(system);

        ServiceSet services = scopeBuilder.services();

        // We don't want any application lifecycles, just their services
        ServiceSet withoutApplicationLifeCycles = services.modify().ignore(ApplicationLifeCycle.class).build();
        // Per-request values are set after lifecycle types are stripped; the system streams are
        // bound as Appendable under the names stdout and stderr.
        scopeBuilder.services(withoutApplicationLifeCycles).set(SystemState.class, system).set(Log.class, log).set(CommandConsole.class, console)
                .set(Console.class, system.console()).set(ShellCommand.class, shellCommand)
                .set(TypeQualifier.named(Appendable.class, "stdout"), system.out())
                .set(TypeQualifier.named(Appendable.class, "stderr"), system.err());

        ApplicationContext appContext = new ApplicationContext(conf, scopeBuilder);
        return appContext;
    }

    private static final String _PRODUCT = Version.INSTANCE.getProductName();

    private static final String AUTOMATED_INSTALL_OPTION = "--automated";

    private static final String _VERSION = "version";

    /**
     * Options given a Type take a value of that type; config, wallet and secrets are read in
     * configurationContext, automated in recording, and version by the Dispatcher.
     */
    private static final CommandLineInterface CLI = CommandLineInterface
            .rootCommand(CommandMessages.from("PRODUCT_ENTRYPOINT_DESCRPTION", _PRODUCT))
            .option("automated", CommandMessages.from("AUTOMATED_OPTION"), CommandLineInterface.Option.Type.PATH)
            .option("config", CommandMessages.from("CONFIG_OPTION", _PRODUCT), CommandLineInterface.Option.Type.URL)
            .option("debug", CommandMessages.from("DEBUG_OPTION", "--verbose"))
            .option("secrets", CommandMessages.from("SECRETS_OPTION"), CommandLineInterface.Option.Type.PATH)
            .option("timing", CommandMessages.from("TIMING_OPTION", _PRODUCT))
            .option("verbose", CommandMessages.from("VERBOSE_OPTION", _PRODUCT)).option(_VERSION, CommandMessages.from("VERSION_OPTION"))
            .option("wallet", CommandMessages.from("WALLET_OPTION"), CommandLineInterface.Option.Type.PATH).build();

    public static CommandLineInterface cli() {
        return CLI;
    }

    public static void main(String... args) throws Exception {

        SystemState system = SystemState.using(Text.reader(System.in), System.out, System.err, args);
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

        Services.Builder services = ApplicationContext.using(classLoader);
        // An error status prints the message, or the exception class name when the message is
        // null, logs the error, flushes stderr and exits with the status code; a zero status
        // without an error lets main return normally, and any other status calls System.exit.
        CommandLine commandLine = CommandLine.using(system).services(services).onExit((status) -> {
            // the system streams buffer their text until flushed
            system.out().flush();
            if (status.error().isPresent()) {
                Throwable error = status.error().get();

                String message = error.getMessage();

                system.err().println(message == null ? error.getClass().getName() : message);

                status.request().log().severe(error);

                system.err().flush();
                System.exit(status.status());
            } else {
                int exitStatus = status.status();
                if (exitStatus != 0) {
                    System.exit(exitStatus);
                }
            }
        }).build();

        commandLine.execute(args);
    }

    public static Builder using(SystemState _system) {
        return new Builder(_system, null);
    }

    private static ConfigurationContext configurationContext(Log log, CommandLineInterface.Request request) throws IOException {
        SystemState system = request.system();

        // System properties become overrides first; the config URI, wallet and secrets folder are
        // layered on afterwards.
        ConfigurationContext.Builder conf = ConfigurationContext.builder().override(Maps.asMap(system.getProperties()));

        URI uri = configUri(log, request);
        conf.using(uri);

        // The wallet option wins over the config.wallet system property; when neither yields a
        // path, no wallet is read.
        Path walletPath = request.option("wallet").orElse(system.getProperty("config.wallet")).as(Path.class);
        if (walletPath != null) {
            Wallet globalWallet = Wallet.read(walletPath);

            conf.wallet(globalWallet);
        }

        String secrets = request.option("secrets").as(String.class);
        if (secrets != null) {
            // The secrets option value is applied as the secrets-folder override.
            conf.override("secrets-folder", secrets);
        }
        return conf.build();
    }

    private static URI configUri(Log log, CommandLineInterface.Request request) {
        SystemState system = request.system();

        // The config option wins over the config.url system property; only when both are missing
        // is a default chosen below.
        URI uri = request.option("config").orElse(system.getProperty("config.url")).as(URI.class);

        if (uri == null) {
            String location = null;

            CodeSource codeSource = Commands.class.getProtectionDomain().getCodeSource();
            URL codeLocationURL = codeSource == null ? null : codeSource.getLocation();
            URI codeLocation = codeLocationURL == null ? null : URIs.create(codeLocationURL.toExternalForm());

            if (codeLocation != null) {
                // heuristic to determine development path
                //
                if (codeLocation.toASCIIString().indexOf("target/classes") != -1) {
                    // Resolving against a classes directory climbs three levels; for example,
                    // file:/w/proj/mod/target/classes/ yields /w/proj/examples/confs/ords-app.
                    URI defaultDevLocation = codeLocation.resolve("../../../examples/confs/ords-app");
                    location = defaultDevLocation.getPath();
                }
            }
            if (location == null) {
                // Otherwise the default is conf under the system's current directory.
                location = system.getPath(".").resolve("conf").toUri().getPath();
            }
            log.info("No explicit configuration location specified, defaulting to: " + location);
            return URIs.create(location);
        }
        return uri;
    }

    private CommandConsole console(CommandLineInterface.Request request) throws IOException {
        Path recording = recording(request);
        if (recording != null) {
            // A recording named by the automated option is replayed, with output still sent to the
            // request's output stream.
            return CommandConsole.using(CommandConsoleRecording.read(system.secrets(), recording)).modify().output(request.out()).build();
        }
        Console console = system.console();
        if (console == null) {
            // Without an interactive console, reads come from an empty reader, so any prompt gets
            // end of input at once.
            return CommandConsole.using(system.secrets(), new StringReader(""), request.out());
        }
        return CommandConsole.using(system.secrets(), console);
    }

    private Path recording(CommandLineInterface.Request request) {
        // A null result means no recording, and console then uses the system console.
        Path path = request.option(CommandLine.AUTOMATED_INSTALL_OPTION).as(Path.class);
        return path;
    }
}
