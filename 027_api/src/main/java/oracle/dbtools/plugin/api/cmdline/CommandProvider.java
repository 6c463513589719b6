package oracle.dbtools.plugin.api.cmdline;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A command of the command line, described by its
 * {@link oracle.dbtools.plugin.api.cmdline.annotations.Command} annotation. A command takes
 * either named values, or, when it processes its own arguments, the raw arguments that follow
 * its name; it implements the form it takes.
 */
public interface CommandProvider {

	/**
	 * Runs the command with the raw arguments that follow its name; by default passes them on as
	 * an array.
	 *
	 * @return the exit status, 0 for success
	 */
	default int execute(Iterable<String> args) throws Exception {
		final List<String> list = new ArrayList<>();
		// Copies the arguments into a list, in iteration order, to build the array.
		args.forEach(list::add);
		// A command that takes raw arguments need implement only the array form; left
		// unimplemented, it ends in UnsupportedOperationException.
		return execute(list.toArray(new String[0]));
	}

	/**
	 * Runs the command with the given named values.
	 *
	 * @throws UnsupportedOperationException if the command does not take named values
	 */
	default void execute(Map<String, Object> values) throws Exception {
		// The exception message names the implementing class.
		throw new UnsupportedOperationException(getClass().getName());
	}

	/**
	 * Runs the command with the raw arguments that follow its name.
	 *
	 * @return the exit status, 0 for success
	 * @throws UnsupportedOperationException if the command does not take raw arguments
	 */
	default int execute(String... args) throws Exception {
		throw new UnsupportedOperationException(getClass().getName());
	}
}
