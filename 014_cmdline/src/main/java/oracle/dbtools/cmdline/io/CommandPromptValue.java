package oracle.dbtools.cmdline.io;

import java.io.IOException;
import java.util.function.Supplier;

/**
 * Indicates the user response for a specific prompt. @see {@link CommandPrompt} to identify the type and initial
 * template.
 */
public class CommandPromptValue<T> implements Supplier<T> {
    private final CommandPrompt<T> prompt;

    /**
     * May be null, for example when text input ended.
     */
    private final T value;

    private CommandPromptValue(final CommandPrompt<T> prompt, final T value) {
        this.prompt = prompt;
        this.value = value;
    }

    @Override
    public T get() {
        return value;
    }

    public CommandPrompt<T> prompt() {
        return prompt;
    }

    /**
     * Associates a password prompt with its secret.
     * 
     * @param prompt Prompt likely performed.
     * @param secret The secret characters.
     * @return The secret result sought.
     */
    public static CommandPromptValue<char[]> from(CommandPrompt<char[]> prompt, char[] secret) {
        // The array is kept as passed, not copied, so blanking it later also blanks this value.
        return new CommandPromptValue<char[]>(prompt, secret);
    }

    /**
     * Associates the prompt with the result.
     * 
     * @param <T> The type of the value.
     * @param prompt containing the hint and any default.
     * @param value The associated output.
     * @return The result sought.
     */
    public static <T> CommandPromptValue<T> from(CommandPrompt<T> prompt, T value) throws IOException {
        return new CommandPromptValue<T>(prompt, value);
    }
}
