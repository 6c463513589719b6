package oracle.dbtools.cmdline.io;

import java.io.Closeable;
import java.io.IOException;

import oracle.dbtools.common.secrets.Secrets;

/**
 * Semi-interactive input for the use of the command line parser library.
 * 
 */
public abstract class CommandPromptInput implements Closeable {
    /**
     * Shared conversion and secret utilities for every read through this input.
     */
    private final Values values;

    protected CommandPromptInput(Values values) {
        this.values = values;
    }

    /**
     * Request input using the prompt as a hint. If none is available then this should throw an IOException.
     * 
     * @param <T> The type of the value sought.
     * @param prompt containing the hint and any default.
     * @param console The console interacting with the user.
     * @return The result sought.
     * @throws IOException Something has gone wrong. Cannot read from the user or the data file.
     */
    public abstract <T> CommandPromptValue<T> read(CommandPrompt<T> prompt, CommandConsole console) throws IOException;

    public Values values() {
        return values;
    }

    Secrets secrets() {
        return values.secrets();
    }
}
