/*
 * Defines commands as a tree of mutable Nodes through Definition, and build() copies that tree
 * into a tree of CommandLineInterface objects. shell() wraps a built tree in an Instance, and
 * onInvoke(path).call(handler) returns a new Instance with that handler added. execute() parses
 * the arguments down to the deepest command named, then gathers the commands along that path that
 * have handlers, root-most first. It runs only the first of those handlers, and each handler can
 * pass control on through Request.next(). If no command on the path has a handler, the help of the
 * deepest command is printed. An IllegalArgumentException thrown while parsing or while a handler
 * runs becomes exit status 1, with the exception kept as the error.
 */
package oracle.dbtools.cmdline;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Function;

import oracle.dbtools.common.util.PrintTrait;
import oracle.dbtools.entrypoint.SystemState;
import oracle.dbtools.plugin.api.i18n.Translatable;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * A tree of commands, each with its options, that parses command line arguments and calls the
 * handler bound to the command they name. Options are written {@code --name value},
 * {@code --name=value} or, for switches, {@code --name}; a command accepts the options of the
 * commands above it, and {@code --help} on any command. Parsing stops at the first argument that
 * names no sub-command: it and everything after it, bar known options, are passed on as arguments.
 */
public class CommandLineInterface {

    /** An option of a command. */
    public static class Option {

        /** The kind of value an option takes; BOOLEAN options are switches. */
        public enum Type {
            /**
             * The lower-cased type name is the placeholder shown in help, for example --port
             * <integer>.
             */
            BOOLEAN, INTEGER, PATH, STRING, URL
        }

        private final String name;

        private final Translatable description;

        /** null for a switch that takes no value */
        private final Type type;

        private Option(String name, Translatable description, Type type) {
            this.name = name;
            this.description = description;
            this.type = type;
        }

        /**
         * Both null and BOOLEAN give false, so parse treats either as a switch; only a BOOLEAN
         * switch may be followed by an explicit true or false.
         */
        private boolean takesValue() {
            return type != null && type != Type.BOOLEAN;
        }

        private String label() {
            // For example, an INTEGER option port is labelled --port <integer>, and a switch debug
            // is labelled --debug; help uses the label as the row key.
            return takesValue() ? "--" + name + " <" + type.name().toLowerCase(Locale.ROOT) + ">" : "--" + name;
        }
    }

    /** Builds a command tree; {@link #build()} answers the command {@link CommandLineInterface#modify()} started from. */
    public static class Definition {

        /**
         * The whole tree being edited, kept so that build() can convert it from the top.
         */
        private final Node root;

        /**
         * The path of the command modify() was called on, so build() returns that command and not
         * the root.
         */
        private final List<String> base;

        /**
         * The node that option() and startCommand() act on; startCommand() moves it down one level
         * and endCommand() moves it up one.
         */
        private Node current;

        private Definition(Node root, List<String> base) {
            this.root = root;
            this.base = base;
            // Editing starts at the command at base, so options added before any startCommand() go
            // onto that command.
            this.current = root.find(base);
        }

        public CommandLineInterface build() {
            // Each call converts the whole Node tree into a new command tree, because the
            // constructor copies every option map and child. Later edits to this Definition
            // therefore do not change trees already built.
            return new CommandLineInterface(root, null).find(base);
        }

        public Definition endCommand() {
            // Each call must be paired with an earlier startCommand(): on the root, parent is
            // null, so current becomes null and the next call that uses it throws
            // NullPointerException.
            current = current.parent;
            return this;
        }

        /**
         * Adds an option without a stated type: on the root command a switch, on a sub-command an
         * option taking a text value.
         */
        public Definition option(String name, Translatable description) {
            // current.parent is null only at the root.
            return option(name, description, current.parent == null ? null : Option.Type.STRING);
        }

        public Definition option(String name, Translatable description, Option.Type type) {
            // Defining a name again replaces the earlier option but keeps its place in the help
            // listing, because LinkedHashMap keeps the order of first insertion.
            current.options.put(name, new Option(name, description, type));
            return this;
        }

        public Definition startCommand(String name, Translatable description) {
            // An existing sub-command of that name is reused, and the new description is ignored.
            // Its options and children are kept, which lets a Definition from modify() add to
            // commands that already exist.
            Node child = current.commands.get(name);
            if (child == null) {
                child = new Node(name, description, current);
                current.commands.put(name, child);
            }
            current = child;
            return this;
        }
    }

    /** The outcome of running a command line: a status code and, on failure, the error. */
    public static class ExitStatus {

        private final Exception error;

        private final Request request;

        private final int status;

        private ExitStatus(Request request, int status, Exception error) {
            this.request = request;
            this.status = status;
            this.error = error;
        }

        public Optional<Exception> error() {
            return Optional.ofNullable(error);
        }

        public Request request() {
            return request;
        }

        public int status() {
            return status;
        }

        /**
         * Gives a status with no error; Request.ok() uses 0 and Request.error() uses 1.
         */
        public static ExitStatus of(Request request, int status) {
            return new ExitStatus(request, status, null);
        }
    }

    /** A command tree bound to the shell command that runs it and to the handlers of its commands. */
    public static class Instance {

        private final CommandLineInterface root;

        private final ShellCommand shell;

        /**
         * Keyed by the list of command names from the root; the root's own key is the empty list.
         */
        private final Map<List<String>, Function<Request, ExitStatus>> handlers;

        /**
         * The command where parsing begins; the empty list means the root of this instance.
         */
        private final List<String> start;

        private Instance(CommandLineInterface root, ShellCommand shell, Map<List<String>, Function<Request, ExitStatus>> handlers,
                List<String> start) {
            this.root = root;
            this.shell = shell;
            this.handlers = handlers;
            this.start = start;
        }

        /** The arguments given to {@link #execute} follow the named command. */
        public Instance command(String... path) {
            // Shares the root, the shell and the handlers with this instance; only the start path
            // differs. For example, with command("config") the arguments set --x 1 are parsed as
            // if config had come first, though config itself is not added to args.
            return new Instance(root, shell, handlers, Arrays.asList(path));
        }

        public ExitStatus execute(Log log, SystemState system, Iterable<String> args) {
            // A placeholder request with an empty parse, used only to report an unknown start path
            // or a parse error.
            Request request = new Request(this, root, log, system, new Parsed(), Collections.emptyList(), 0);
            try {
                // find() returns null as soon as a name in start matches no sub-command.
                CommandLineInterface node = root.find(start);
                if (node == null) {
                    return request.error(request.unknown(String.join(" ", start)));
                }
                Parsed parsed = parse(node, args);
                List<CommandLineInterface> chain = new ArrayList<>();
                // Walks from the deepest command reached up to the root and puts each command with
                // a handler at the front, so the chain runs root-most first. For example, with
                // handlers on [] and [config] and config set parsed, the chain is [root, config],
                // and set, which has no handler, appears only in args.
                for (CommandLineInterface c = parsed.command; c != null; c = c.parent) {
                    if (handlers.containsKey(c.path())) {
                        chain.add(0, c);
                    }
                }
                // With no handler anywhere on the path, the help of the deepest command is printed
                // and the exit status is 0.
                if (chain.isEmpty()) {
                    return new Request(this, parsed.command, log, system, parsed, chain, 0).usage();
                }
                // Only the root-most handler runs here; deeper handlers run only when it calls
                // Request.next().
                return new Request(this, chain.get(0), log, system, parsed, chain, 0).invoke();
            } catch (IllegalArgumentException e) {
                // This also catches the NumberFormatException from Value.as(Integer.class) raised
                // inside a handler, since it is an IllegalArgumentException. Other exceptions
                // reach the caller unchanged.
                return request.error(e);
            }
        }

        public Invocation onInvoke(String... path) {
            // This instance is not changed; call() on the returned Invocation produces a new
            // Instance.
            return new Invocation(this, Arrays.asList(path));
        }

        private Parsed parse(CommandLineInterface node, Iterable<String> arguments) {
            List<String> tokens = new ArrayList<>();
            // The arguments are copied into a list so that an option can look ahead at the next
            // token and consume it.
            arguments.forEach(tokens::add);
            Parsed parsed = new Parsed();
            // Set by the first plain token that names no sub-command. After that, no further
            // sub-commands are looked up, and unknown options and plain tokens go into args.
            boolean passOn = false;
            for (int i = 0; i < tokens.size(); i++) {
                String token = tokens.get(i);
                // A bare -- fails the length test and is handled as a plain token; because it
                // names no command, it turns on pass-on mode.
                if (token.startsWith("--") && token.length() > 2) {
                    String name = token.substring(2);
                    String value = null;
                    int eq = name.indexOf('=');
                    // For example, --port=8080 splits into port and 8080, and --name= gives an
                    // empty value. With --=x, eq is 0, so =x is taken as the whole name and
                    // matches no option.
                    if (eq > 0) {
                        value = name.substring(eq + 1);
                        name = name.substring(0, eq);
                    }
                    // Options are looked up from the command reached so far up to the root, so an
                    // option of a sub-command is unknown if it comes before that sub-command's
                    // name.
                    Option option = node.option(name);
                    if (option == null) {
                        if (passOn) {
                            // Unknown options after pass-on are kept as written, including any
                            // =value.
                            parsed.args.add(token);
                        } else if (GlobalOptions.HELP.equals(name)) {
                            parsed.help = true;
                        } else {
                            throw new IllegalArgumentException(CommandMessages.format("COMMAND_LINE_UKNOWN_OPTION", token,
                                    shell + node.pathText() + " --help"));
                        }
                        continue;
                    }
                    if (value == null && option.takesValue()) {
                        // The value must be a separate next token that does not start with --, so
                        // a value beginning with -- has to be written with =.
                        if (i + 1 >= tokens.size() || tokens.get(i + 1).startsWith("--")) {
                            throw new IllegalArgumentException(CommandMessages.format("COMMAND_LINE_MISSING_OPTION_ARGUMENT", token));
                        }
                        value = tokens.get(++i);
                    } else if (value == null) {
                        // Only a BOOLEAN switch may consume a following true or false, in any
                        // case; for example, --debug false stores false. A null-typed switch, or a
                        // BOOLEAN switch followed by any other token, stores true and leaves that
                        // token for the next step of the loop.
                        boolean explicit = i + 1 < tokens.size() && option.type == Option.Type.BOOLEAN
                                && ("true".equalsIgnoreCase(tokens.get(i + 1)) || "false".equalsIgnoreCase(tokens.get(i + 1)));
                        value = explicit ? tokens.get(++i) : "true";
                    }
                    // A later occurrence overrides an earlier one. The value is stored under the
                    // option's bare name, whichever command defined it, which is the key
                    // Request.option() looks up.
                    parsed.options.put(option.name, value);
                } else if (passOn) {
                    parsed.args.add(token);
                } else if (token.length() > 1 && token.charAt(0) == '-' && Character.isLetter(token.charAt(1))) {
                    throw new IllegalArgumentException(CommandMessages.format("COMMAND_LINE_SINGLE_HYPHEN_OPTION", token));
                } else {
                    // The token is added to args even when it names a sub-command, which is why
                    // Request.args() includes command names.
                    parsed.args.add(token);
                    CommandLineInterface sub = node.commands.get(token);
                    if (sub == null) {
                        passOn = true;
                    } else {
                        node = sub;
                    }
                }
            }
            // The deepest command reached, from which execute() builds the handler chain.
            parsed.command = node;
            return parsed;
        }
    }

    /** Binds a handler to the command named by a path of command names. */
    public static class Invocation {

        private final Instance instance;

        private final List<String> path;

        private Invocation(Instance instance, List<String> path) {
            this.instance = instance;
            this.path = path;
        }

        public Instance call(Function<Request, ExitStatus> handler) {
            // The handler map is copied, so the original Instance keeps its handlers; binding the
            // same path twice keeps the later handler.
            Map<List<String>, Function<Request, ExitStatus>> handlers = new LinkedHashMap<>(instance.handlers);
            handlers.put(path, handler);
            return new Instance(instance.root, instance.shell, handlers, instance.start);
        }
    }

    /** The value of an option, absent when the option was not given. */
    public static class Value {

        private final SystemState system;

        private final String text;

        private Value(SystemState system, String text) {
            this.system = system;
            this.text = text;
        }

        /**
         * Converts the value to String, Boolean, Integer, Path or URI; an absent value is null, or
         * false for Boolean.
         */
        @SuppressWarnings("unchecked")
        public <T> T as(Class<T> type) {
            if (type == Boolean.class || type == boolean.class) {
                // Boolean.valueOf gives false for null and for any text other than true in any
                // case, so an absent switch reads as false.
                return (T) Boolean.valueOf(text);
            }
            if (text == null) {
                return null;
            }
            if (type == Integer.class || type == int.class) {
                // Text that is not a number throws NumberFormatException.
                return (T) Integer.valueOf(text);
            }
            if (type == Path.class) {
                return (T) path(text);
            }
            if (type == URI.class) {
                // text with a scheme is a URI, anything else names a file or folder
                return (T) (text.matches("[a-zA-Z][a-zA-Z0-9+.-]+:.*") ? URI.create(text) : path(text).toAbsolutePath().toUri());
            }
            // Any other type is cast, so it must be a type that accepts a String.
            return type.cast(text);
        }

        public boolean isPresent() {
            return text != null;
        }

        public Value orElse(String other) {
            // The default keeps the same system, so a Path or URI conversion of the default uses
            // the same file system.
            return text == null ? new Value(system, other) : this;
        }

        private Path path(String text) {
            // Paths are resolved on the system's own file system when it has one, and on the
            // default file system otherwise.
            return system == null || system.fileSystem() == null ? Paths.get(text) : system.getPath(text);
        }
    }

    /** A parsed command line, as seen by the handler of one command. */
    public static class Request {

        private final Instance instance;

        private final CommandLineInterface command;

        private final Log log;

        private final SystemState system;

        private final Parsed parsed;

        /**
         * The commands with handlers, root-most first; position is the index of this request's
         * command within the chain.
         */
        private final List<CommandLineInterface> chain;

        private final int position;

        private Request(Instance instance, CommandLineInterface command, Log log, SystemState system, Parsed parsed,
                List<CommandLineInterface> chain, int position) {
            this.instance = instance;
            this.command = command;
            this.log = log;
            this.system = system;
            this.parsed = parsed;
            this.chain = chain;
            this.position = position;
        }

        /** The arguments that are not options, sub-command names included. */
        public List<String> args() {
            // A read-only view of the list shared by every request of one execute() call.
            return Collections.unmodifiableList(parsed.args);
        }

        public CommandLineInterface command() {
            return command;
        }

        public ExitStatus error(Exception e) {
            return new ExitStatus(this, 1, e);
        }

        public boolean isHelpOptionPresent() {
            return parsed.help;
        }

        public Log log() {
            return log;
        }

        public ExitStatus missingArgument(String name) {
            // The message points the user to the help of this request's command.
            return error(new IllegalArgumentException(
                    CommandMessages.format("COMMAND_LINE_MISSING_ARGUMENT", name, instance.shell + command.pathText() + " --help")));
        }

        /** Hands the request on to the handler of the next sub-command given, if any. */
        public ExitStatus next() {
            // For example, with the chain [root, config], the root handler's next() runs the
            // config handler, and config's next() returns status 0.
            if (position + 1 < chain.size()) {
                return new Request(instance, chain.get(position + 1), log, system, parsed, chain, position + 1).invoke();
            }
            return ok();
        }

        public ExitStatus ok() {
            return ExitStatus.of(this, 0);
        }

        public Value option(String name) {
            // "--name" and "name" name the same option
            return new Value(system, parsed.options.get(name.replaceFirst("^-+", "")));
        }

        public PrintTrait out() {
            PrintWriter out = system.out();
            return new PrintTrait() {
                @Override
                public PrintTrait append(String text) throws IOException {
                    // Each piece of text is flushed at once, so the output appears as it is
                    // written.
                    out.append(text);
                    out.flush();
                    return this;
                }
            };
        }

        public ShellCommand shell() {
            return instance.shell;
        }

        /** The text that runs the given commands, e.g. {@code <program> config set}. */
        public String shell(String... commands) {
            StringBuilder text = new StringBuilder(instance.shell);
            for (String c : commands) {
                text.append(' ').append(c);
            }
            return text.toString();
        }

        public SystemState system() {
            return system;
        }

        public IllegalArgumentException unknown(String name) {
            // The message points to the help of the root command, not of this request's command.
            return new IllegalArgumentException(CommandMessages.format("COMMAND_LINE_UKNOWN_COMMAND", name, instance.shell + " --help"));
        }

        /** Prints the help of this request's command. */
        public ExitStatus usage() {
            PrintWriter out = system.out();
            // Help is always written in the default locale, and the exit status is 0.
            out.println(command.help(Locale.getDefault(), instance.shell));
            out.flush();
            return ok();
        }

        public Request using(Log log) {
            // Keeps the same command and position in the chain; only the log changes.
            return new Request(instance, command, log, system, parsed, chain, position);
        }

        private ExitStatus invoke() {
            // A command is in the chain only when its path is a handler key, so the lookup always
            // finds a handler.
            return instance.handlers.get(command.path()).apply(this);
        }
    }

    /**
     * The mutable form of a command that a Definition edits; CommandLineInterface is the form that
     * has been built.
     */
    private static class Node {

        private final String name;

        private final Translatable description;

        private final Node parent;

        private final Map<String, Option> options = new LinkedHashMap<>();

        private final Map<String, Node> commands = new LinkedHashMap<>();

        private Node(String name, Translatable description, Node parent) {
            this.name = name;
            this.description = description;
            this.parent = parent;
        }

        private Node find(List<String> path) {
            Node node = this;
            for (String name : path) {
                // Expects every name to exist; a missing name makes node null, and the next name
                // then throws NullPointerException.
                node = node.commands.get(name);
            }
            return node;
        }
    }

    /**
     * The result of parsing, shared by all requests made in one execute() call.
     */
    private static class Parsed {

        private final List<String> args = new ArrayList<>();

        private CommandLineInterface command;

        private boolean help;

        private final Map<String, String> options = new LinkedHashMap<>();
    }

    private final String name;

    private final Translatable description;

    private final CommandLineInterface parent;

    private final Map<String, Option> options;

    private final Map<String, CommandLineInterface> commands = new LinkedHashMap<>();

    private CommandLineInterface(Node node, CommandLineInterface parent) {
        this.name = node.name;
        this.description = node.description;
        this.parent = parent;
        // Options are copied and children are converted recursively, each with this as its parent,
        // so the built tree shares no maps with the Node tree.
        this.options = new LinkedHashMap<>(node.options);
        for (Node child : node.commands.values()) {
            commands.put(child.name, new CommandLineInterface(child, this));
        }
    }

    /**
     * The help text of this command: its description, how to run it, its options, the options it
     * takes from the commands above it, and its sub-commands.
     */
    public String help(Locale locale, ShellCommand shell) {
        StringBuilder text = new StringBuilder();
        if (description != null) {
            text.append(description.toString(locale)).append("\n\n");
        }
        text.append(shell).append(pathText()).append(" [").append(CommandMessages.getString("OPTIONS")).append(']');
        if (!commands.isEmpty()) {
            text.append(" <").append(CommandMessages.getString("COMMAND")).append('>');
        }
        text.append("\n");

        Map<String, String> own = new LinkedHashMap<>();
        for (Option option : options.values()) {
            own.put(option.label(), describe(option.description, locale));
        }
        // --help is listed on every command, because parse accepts it everywhere.
        own.put("--" + GlobalOptions.HELP, CommandMessages.getString("HELP_OPTION"));
        section(text, CommandMessages.getString("OPTIONS"), own);

        Map<String, String> inherited = new LinkedHashMap<>();
        // Ancestors are walked nearest first, and putIfAbsent keeps the first description found
        // for each label.
        for (CommandLineInterface above = parent; above != null; above = above.parent) {
            for (Option option : above.options.values()) {
                inherited.putIfAbsent(option.label(), describe(option.description, locale));
            }
        }
        section(text, CommandMessages.getString("GLOBAL_OPTIONS"), inherited);

        // Sub-commands are listed sorted by name, while options keep the order in which they were
        // defined.
        Map<String, String> subCommands = new TreeMap<>();
        for (CommandLineInterface command : commands.values()) {
            subCommands.put(command.name, describe(command.description, locale));
        }
        section(text, CommandMessages.getString("COMMANDS"), subCommands);
        if (!subCommands.isEmpty()) {
            // the commands of the root command run on their own, and are described by its help command
            String first = subCommands.keySet().iterator().next();
            String self = shell + pathText();
            // For example, at the root with commands config and install, the example reads <shell>
            // help config. Under config, with get and set, it reads <shell> config get --help.
            String form = parent == null ? self + " help <" + CommandMessages.getString("COMMAND") + ">" : self + " <" + CommandMessages.getString("COMMAND") + "> --help";
            String example = parent == null ? self + " help " + first : self + ' ' + first + " --help";
            text.append('\n').append(CommandMessages.format("COMMAND_LINE_COMMAND_HELP", form)).append('\n');
            text.append(CommandMessages.format("COMMAND_LINE_COMMAND_HELP_EXAMPLE", example)).append('\n');
        }
        return text.toString();
    }

    public Definition modify() {
        // Always rebuilds from the root so that the whole tree can be edited, and passes this
        // command's path so that build() returns the matching command of the new tree. The current
        // tree is left unchanged.
        CommandLineInterface root = this;
        while (root.parent != null) {
            root = root.parent;
        }
        return new Definition(root.definition(null), path());
    }

    public Instance shell(ShellCommand shell) {
        // The new instance starts with no handlers, and its paths are resolved from this command.
        return new Instance(this, shell, Collections.emptyMap(), Collections.emptyList());
    }

    public static Definition rootCommand(Translatable description) {
        // The root has a null name, which is never shown because path() stops before the root.
        return new Definition(new Node(null, description, null), Collections.emptyList());
    }

    private Node definition(Node parentNode) {
        Node node = new Node(name, description, parentNode);
        // Option objects are shared between the trees; they have no setters, so sharing them is
        // harmless.
        node.options.putAll(options);
        for (CommandLineInterface command : commands.values()) {
            node.commands.put(command.name, command.definition(node));
        }
        return node;
    }

    private CommandLineInterface find(List<String> path) {
        CommandLineInterface node = this;
        // Stops at the first name that is missing and returns null.
        for (int i = 0; node != null && i < path.size(); i++) {
            node = node.commands.get(path.get(i));
        }
        return node;
    }

    private Option option(String name) {
        // The nearest command wins, so a sub-command's option hides an ancestor's option of the
        // same name.
        for (CommandLineInterface node = this; node != null; node = node.parent) {
            Option option = node.options.get(name);
            if (option != null) {
                return option;
            }
        }
        return null;
    }

    private List<String> path() {
        List<String> path = new ArrayList<>();
        // The root is left out, so the root's path is the empty list, which is also the handler
        // key for the root.
        for (CommandLineInterface node = this; node.parent != null; node = node.parent) {
            path.add(0, node.name);
        }
        return path;
    }

    private String pathText() {
        // For example, " config set", with a space before each name, and an empty string for the
        // root; shell plus pathText() gives the text of the command.
        StringBuilder text = new StringBuilder();
        for (String name : path()) {
            text.append(' ').append(name);
        }
        return text.toString();
    }

    private static String describe(Translatable description, Locale locale) {
        return description == null ? "" : description.toString(locale);
    }

    private static void section(StringBuilder text, String title, Map<String, String> rows) {
        if (rows.isEmpty()) {
            return;
        }
        int width = 0;
        for (String label : rows.keySet()) {
            width = Math.max(width, label.length());
        }
        text.append('\n').append(title).append(":\n");
        for (Map.Entry<String, String> row : rows.entrySet()) {
            // Each label is padded to the longest label plus three characters. For example, with
            // --help (6 characters) and --port <integer> (16), both are padded to 19, so every
            // description starts at the same column.
            text.append("  ").append(String.format("%-" + (width + 3) + "s", row.getKey())).append(row.getValue()).append('\n');
        }
    }
}
