/*
 * Prints help: either general usage listing every documented command, or detailed usage for each
 * command name given. Commands are found as CommandProvider classes in the dependency registry and
 * read through their @Command annotations, sorted by name. Global options are gathered once from
 * the instance locator when the object is built. Labels are padded to 33 columns, descriptions
 * wrap at 30 characters with a 33-space continuation indent, and long paragraphs split at 75
 * characters.
 */
package oracle.dbtools.cmdline;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import oracle.dbtools.common.Translatables;
import oracle.dbtools.common.di.Dependencies;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.version.Version;
import oracle.dbtools.plugin.api.cmdline.CommandProvider;
import oracle.dbtools.plugin.api.cmdline.annotations.Argument;
import oracle.dbtools.plugin.api.cmdline.annotations.Command;
import oracle.dbtools.plugin.api.cmdline.annotations.Option;
import oracle.dbtools.plugin.api.di.InstanceLocator;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;
import oracle.dbtools.plugin.api.types.TypeQualifier;

@Provides
@Command(
		name = "help", description = @TranslatableText(type = CommandMessages.class,id = "HELP"),
		arguments = { 
			@Argument(name = "command", type = String[].class, description = @TranslatableText(type = CommandMessages.class,id = "HELP_COMMAND"))
			}
		)
public class Help implements CommandProvider {
	
	@Inject
	Help(@Named("war") Path war, @Named("stdout") Appendable console, Dependencies dependencies, InstanceLocator instances) {
		this.war = war;
		this.console = console;
		this.dependencies = dependencies;
		// Global options are selected once here and reused for every per-command synopsis.
		this.globalOptions = instances.select(TypeQualifier.any(GlobalOption.class));
	}
	
	@Override
	public void execute(Map<String, Object> values) throws Exception {
		// The war file name, not its full path, is shown in each "java -jar" line.
		String jarName = war.getFileName().toString();
		Appendable out = console;
        String[] commands = (String[])(String[])values.get("command");
		// With no names the general usage prints; otherwise names are handled in order, and the
		// first unknown name throws after earlier ones were printed.
		if (NullOrEmpty.nullOrEmpty(commands)) {
			usage(out, jarName);
		} else {
			for(String command : commands) {
				usage(out, jarName, command);
			}			
		}
	}

	protected Map<String, Command> commands() {
		// Every provider class must carry @Command, since getAnnotation returns null otherwise and
		// documented() would then throw.
		Iterable<Class<?>> providers = dependencies.providers(CommandProvider.class);
		Maps.Builder<String, Command> builder = Maps.builder().kind(Maps.Kind.SORTED);
		for (Class<?> provider : providers) {
			Command command = provider.getAnnotation(Command.class);
			// Commands marked as not documented are left out of both the general list and
			// per-command lookup.
			if (command.documented()) {
				builder.add(command.name(), command);
			}
		}
		Map<String, Command> all = builder.build();
		return all;
	}
	
	protected void displayArgument(Appendable out, Argument arg) throws IOException {
		StringBuilder text = new StringBuilder();
		text.append("           <");
		text.append(arg.name());
		text.append(">");
		// An array-typed argument gets a trailing * to show it may be repeated.
		if (arg.type().isArray()) {
			text.append("*");
		}
		// Padding to 33 columns makes the description start where FormattedLines-style
		// continuation lines begin; a longer label is not cut and pushes the description right.
		out.append(String.format("%1$-33s", text.toString()));
	}

	protected void displayOption(Appendable out, GlobalOption opt) throws IOException {
		StringBuilder text = new StringBuilder();
		text.append("           [--");
		text.append(opt.name());
		text.append("]");
		out.append(String.format("%1$-33s", text.toString()));
	}

	// Same layout as the GlobalOption overload, for options declared in a command's @Command
	// annotation.
	protected void displayOption(Appendable out, Option opt) throws IOException {
		StringBuilder text = new StringBuilder();
		text.append("           [--");
		text.append(opt.name());
		text.append("]");
		out.append(String.format("%1$-33s", text.toString()));
	}

	protected void usage(Appendable out, String jarName) throws IOException {
		out.append("java -jar ");
		out.append(jarName);
		out.append(" <");
		out.append("COMMAND");
		out.append(">");
		out.append(" [");
		out.append(CommandMessages.getString("OPTIONS"));
		out.append("]");
		out.append(" [");
		out.append(CommandMessages.getString("ARGUMENTS"));
		out.append("]");
	    out.append("\n\n");
		out.append(CommandMessages.getString("COMMANDLIST"));
		out.append(":\n\n");
		Map<String, Command> commands = commands();
		for (String name : commands.keySet()) {
			Command command = commands.get(name);
			// The command name is indented 15 spaces and padded to 33 columns to align with
			// wrapped description lines.
			out.append(String.format("%1$-33s", "               " + command.name()));
            displayFormattedLine(out, text(command.description()), 30);
			out.append("\n");
		}
        displaySplitLine(out, CommandMessages.getString("INSTRUCTIONSCOMMANDS"));
		out.append("\n java -jar " + jarName + " help configdir\n\n");
		
        displaySplitLine(out, CommandMessages.format("INSTRUCTIONSTANDALONE", Version.INSTANCE.getProductName()));
        out.append("\n");
    }
	
    private String text(TranslatableText text) {
    	return Translatables.valueOf(text).toString();
    }
	
	// Same wrapping as FormattedLines but writing to an Appendable; a 30-character run with no
	// space is broken at the width.
	private static void displayFormattedLine(Appendable out, String line, int width) throws IOException {
	    // Example: a 40-character text whose last space before index 30 is at 24 prints 24
	    // characters, a newline and 33 spaces, then recurses on the text from index 25.
	    if (line.length() > width) {
	    int lastSpace = line.substring(0, width).lastIndexOf(' ');  
	    int cut = lastSpace < 0 ? width : lastSpace;
	    out.append(line.substring(0, cut) + "\n");
	    out.append("                                 ");
	    // Starting after lastSpace drops the space at the break so continuation lines do not begin
	    // with it.
	    displayFormattedLine(out, line.substring(lastSpace < 0 ? width : lastSpace + 1), width);   
	    }   
	    else {
	    	out.append(line + "\n");
	    }                 
	}
	
	private static  void displaySplitLine(Appendable out, String line) throws IOException {
	    // Same splitting as displayFormattedLine at a fixed 75 characters, but continuation lines
	    // get no indent.
	    if (line.length() > 75) {
	    int lastSpace = line.substring(0, 75).lastIndexOf(' ');  
	    int cut = lastSpace < 0 ? 75 : lastSpace;
	    out.append(line.substring(0, cut) + "\n");
	    displaySplitLine(out, line.substring(lastSpace < 0 ? 75 : lastSpace + 1));   
	    }   
	    else {
	    	out.append(line + "\n");
	    }                 
	}
	
	// An unknown command name is an error.
	private void usage(Appendable out, String jarName, String name) throws IOException {
		// The command map is rebuilt for each requested name.
		Map<String, Command> commands = commands();
		Command command = commands.get(name);
		if (command == null) {
			throw new IllegalArgumentException(CommandMessages.format("INVALIDCOMMAND", name));
		} else {
		    out.append("\n");
			out.append("java -jar ");
			out.append(jarName);
			out.append(" ");
			out.append(name);
			// The synopsis lists command options, then every global option, then arguments. Global
			// options appear only in this line, not in the detailed option list below.
			Option[] options = command.options();
			Argument[] arguments = command.arguments();
			if (!NullOrEmpty.nullOrEmpty(options)) {
				for (Option option : options) {
					out.append(" [--");
					out.append(option.name());
					out.append("]");
				}
			}
			if (!NullOrEmpty.nullOrEmpty(globalOptions)) {
				for (GlobalOption option : globalOptions) {
					out.append(" [--");
					out.append(option.name());
					out.append("]");
				}
			}
			if (!NullOrEmpty.nullOrEmpty(arguments)) {
				for (Argument argument : arguments) {
					out.append(" <");
					out.append(argument.name());
					out.append(">");
				}
			}
	      
	        out.append("\n\n");

	        String description = text(command.description());
	        displaySplitLine(out, description);
	        out.append("\n");
	        
			// Each option and argument gets a padded label followed by its description wrapped at
			// 30 characters.
			if (!NullOrEmpty.nullOrEmpty(options)) {
				out.append(CommandMessages.getString("OPTIONS")+":\n");
				for (Option option : options) {
				    displayOption(out, option);
		            displayFormattedLine(out, text(option.description()), 30);
		            out.append("\n");
				}
	            
			}
			if (!NullOrEmpty.nullOrEmpty(arguments)) {
				out.append(CommandMessages.getString("ARGUMENTS")+":\n");
				for (Argument argument : arguments) {
				    displayArgument(out, argument);
                    displayFormattedLine(out, text(argument.description()), 30);
                    out.append("\n");
               } 
			}

		}
	}

	private final Appendable console;
	private final Dependencies dependencies;
	private final Iterable<GlobalOption> globalOptions;
	private final Path war;
	private final boolean showGlobalOptions = false;
}
