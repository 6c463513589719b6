package oracle.dbtools.cmdline;

import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Named;

import oracle.dbtools.common.app.NamedDependencies;
import oracle.dbtools.plugin.api.cmdline.CommandProvider;
import oracle.dbtools.plugin.api.cmdline.annotations.Argument;
import oracle.dbtools.plugin.api.cmdline.annotations.Command;
import oracle.dbtools.plugin.api.cmdline.annotations.Option;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeReflection;

/**
 * Runs a command that takes its values as a map: the arguments are read against the options and
 * arguments its {@link Command} annotation declares. The map also holds the class of every known
 * command under its name, so a command can run others. Also provides the location of the
 * program's own archive (the jar, or the classes folder when run from a build), whose
 * <code>WEB-INF/web.xml</code> the commands read and modify.
 */
@Provides
abstract class Commands {

    @Named(NamedDependencies.WAR)
    private static final Path WAR = war();

    private Commands() {
    }

    /**
     * Runs during class initialisation, so a failure here surfaces as an
     * ExceptionInInitializerError when the class is first used.
     */
    private static Path war() {
        try {
            // The code source is the jar itself, or the classes folder when run from a build.
            // Going through toURI decodes escaped characters such as spaces in the path.
            return Paths.get(Commands.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Builds the values map and runs the command. Command classes go in first, then options, then
     * arguments, so a later put with the same name replaces an earlier one. Returns 0 whenever the
     * command does not throw.
     */
    static int execute(CommandProvider provider, Command command, Iterable<String> args,
            Map<String, TypeReflection<? extends CommandProvider>> commands) throws Exception {
        Map<String, Object> values = new LinkedHashMap<>();
        for (Map.Entry<String, TypeReflection<? extends CommandProvider>> entry : commands.entrySet()) {
            values.put(entry.getKey(), entry.getValue().type());
        }
        List<String> positional = new ArrayList<>();
        for (Iterator<String> tokens = args.iterator(); tokens.hasNext();) {
            String token = tokens.next();
            // Every token not starting with "--" is positional, including ones with a single dash.
            // A bare "--" is looked up as an option with an empty name.
            if (!token.startsWith("--")) {
                positional.add(token);
                continue;
            }
            String name = token.substring(2);
            Option option = option(command, name);
            if (option == null) {
                throw CommandException.reason(command, CommandException.Reason.UNKNOWN_OPTION, name);
            }
            // The next token is taken as the value even if it starts with "--". If an option is
            // repeated, its last value wins.
            if (option.hasArgument()) {
                if (!tokens.hasNext()) {
                    throw CommandException.reason(command, CommandException.Reason.MISSING_OPTION_VALUE, name);
                }
                values.put(name, tokens.next());
            } else {
                values.put(name, Boolean.TRUE);
            }
        }
        Argument[] arguments = command.arguments();
        for (int i = 0; i < arguments.length; i++) {
            Argument argument = arguments[i];
            // An array argument takes all remaining positional tokens, so it must come last. For
            // arguments (a, rest[]) and tokens x y z, a is x and rest is {y, z}.
            if (argument.type().isArray()) {
                if (i != arguments.length - 1) {
                    throw CommandException.reason(command, CommandException.Reason.ARRAY_ARGUMENT_NOT_LAST, argument.name());
                }
                // With no tokens left, the array argument is empty rather than missing.
                List<String> rest = i < positional.size() ? positional.subList(i, positional.size()) : new ArrayList<>();
                values.put(argument.name(), rest.toArray(new String[0]));
            } else if (i < positional.size()) {
                values.put(argument.name(), positional.get(i));
            }
        }
        provider.execute(values);
        return 0;
    }

    private static Option option(Command command, String name) {
        for (Option option : command.options()) {
            if (option.name().equals(name)) {
                return option;
            }
        }
        return null;
    }
}
