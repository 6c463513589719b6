package oracle.dbtools.cmdline.io;

import java.io.IOException;

import oracle.dbtools.common.util.Console;

/**
 * Adapts a {@link Console} to provide program input and output.
 * <p>
 * The {@link #read()} result (if any) is wrapped by a {@link CommandPromptValue} to indicate the {@link CommandPrompt}
 * used to obtain the result. I/O is synchronous and in terms of a character.
 * 
 * @see CommandConsole
 */
public class CommandConsoleAdaptor extends CommandConsoleInput implements CommandConsoleOutput {
    private final Console target;

    /**
     * @param values Value conversion and secret utilities.
     * @param target Representation of the i/o streams.
     */
    CommandConsoleAdaptor(Values values, Console target) {
        super(values);
        this.target = target;
    }

    /**
     * Print char sequence and implement {@link CommandConsoleOutput}.
     * 
     * @param text Sequence to represent on the output.
     * @return this
     */
    @Override
    public CommandConsoleAdaptor append(String text) throws IOException {
        return print(text);
    }

    @Override
    public void close() throws IOException {

    }

    @Override
    public boolean isInteractive() {
        return true;
    }

    @Override
    public CommandConsoleAdaptor print(String text) throws IOException {
        target.format("%s", text);
        return this;
    }

    @Override
    public String read() throws IOException {
        // An empty prompt string is passed because the prompt text was already printed by the
        // console.
        return target.readLine("");
    }

    /**
     * Reads a password from the console.
     */
    @Override
    public char[] readPassword() throws IOException {
        return target.readPassword("");
    }

    /**
     * Answer an instance of this console using the provided values.
     * @param values Value conversion and secret utilities.
     * @return A new adaptor over the same console.
     */
    CommandConsoleAdaptor using(Values values) {
        // Shares the same underlying console; only the value conversion and secrets differ.
        return new CommandConsoleAdaptor(values, target);
    }
}
