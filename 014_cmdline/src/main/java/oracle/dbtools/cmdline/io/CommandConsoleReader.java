package oracle.dbtools.cmdline.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

import oracle.dbtools.common.secrets.Secrets;

/**
 * Reads input from a {@link Reader} and treats them as the recording of a interactive console.
 */
public class CommandConsoleReader extends CommandConsoleInput {
    private final BufferedReader target;

    /**
     * @param values Value conversion and secret utilities.
     * @param input Representation of the input stream.
     */
    private CommandConsoleReader(Values values, Reader input) {
        super(values);
        // Buffered so input can be read one line per prompt.
        this.target = new BufferedReader(input);
    }

    @Override
    public void close() throws IOException {
        target.close();
    }

    @Override
    public boolean isInteractive() {
        return false;
    }

    @Override
    public String read() throws IOException {
        // Returns null at end of input.
        return target.readLine();
    }

    @Override
    public char[] readPassword() throws IOException {
        // At end of input read returns null, so this throws NullPointerException.
        return read().toCharArray();
    }

    /**
     * Convert a provided source into a set of inputs that can be read line by line.
     * 
     * @param secrets Cryptographic utilities.
     * @param input Contains the set of input values, one per line.
     * @return The input instance to use. See {@link CommandConsole#using(CommandConsoleInput)}.
     */
    public static CommandConsoleReader from(Secrets secrets, Reader input) {
        return new CommandConsoleReader(new Values(secrets), input);
    }
}
