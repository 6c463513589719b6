package oracle.dbtools.cmdline.io;

import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;

import oracle.dbtools.cmdline.CommandMessages;
import oracle.dbtools.common.TranslatableMessage;

/**
 * Console input can either be interactive or batch. For interactive sessions
 * prompting is sensible for the user.
 */
public abstract class CommandConsoleInput extends CommandPromptInput {
    protected CommandConsoleInput(Values values) {
        super(values);
    }

    /**
     * Determine interactivity of the console instance.
     * 
     * @return True if prompt output should be rendered.
     */
    public abstract boolean isInteractive();

    /**
     * Get raw text from the console.
     * 
     * @return Text as entered.
     */
    public abstract String read() throws IOException;

    /**
     * Reads the value for the prompt. Secret prompts are read as passwords, stored passwords are confirmed when
     * the input is interactive.
     */
    @Override
    public <T> CommandPromptValue<T> read(CommandPrompt<T> prompt, CommandConsole console) throws IOException {
        // USE reads one password, STORE asks for confirmation when interactive, and every other
        // prompt is read as text and converted to the prompt type.
        switch (prompt.secretType) {
        case USE:
            return readPassword(prompt, console);
        case STORE:
            return readStoredPassword(prompt, console);
        default: {
            final String value = read();
            // Conversion of the raw line, including a null at end of input, is left to the values
            // utility.
            final T val = values().valueOf(prompt.type, value);
            return CommandPromptValue.from(prompt, val);
        }
        }
    }

    /**
     * Get character arrays from the console.
     * 
     * @return Text as entered.
     */
    abstract public char[] readPassword() throws IOException;

    private boolean isEmpty(char[] text) {
        return null == text || 0 == text.length;
    }

    @SuppressWarnings("unchecked")
    private <T> CommandPromptValue<T> readPassword(CommandPrompt<T> prompt, CommandConsole console) throws IOException {
        final CommandPrompt<char[]> secretPrompt = (CommandPrompt<char[]>) prompt;
        final char[] cipherText = readPassword();
        // The entered characters pass through the secret conversion before being wrapped.
        final char[] secret = values().secret(cipherText);
        final CommandPromptValue<char[]> secretValue = CommandPromptValue.from(secretPrompt, secret);
        final CommandPromptValue<T> value = (CommandPromptValue<T>) secretValue;
        return value;
    }

    @SuppressWarnings("unchecked")
    private <T> CommandPromptValue<T> readStoredPassword(CommandPrompt<T> prompt, CommandConsole console)
            throws IOException {
        // Batch input cannot confirm, so stored passwords there are read once like a used
        // password.
        if (isInteractive()) {
            boolean match = false;
            char[] first = new char[0];
            try {
                // Loops until a non-empty password is entered twice identically; end of input
                // stops the loop with an EOFException.
                while (!match) {
                    final char[] entered = readPassword();
                    if (null == entered) {
                        throw new EOFException();
                    }
                    first = entered;
                    if (isEmpty(first)) {
                        // empty password, ask again
                        EMPTY_PASSWORD.prompt(console);
                    } else {
                        // otherwise, confirm
                        CONFIRM_PASSWORD.prompt(console);
                        final char[] second = readPassword();
                        match = Arrays.equals(first, second);
                        if (!match) {
                            DO_NOT_MATCH.prompt(console);
                        }
                        // The confirmation copy is blanked right after comparison so it does not
                        // linger in memory.
                        Arrays.fill(second, ' ');
                    }
                }
                // A copy is returned because the finally block blanks first, including on success.
                final char[] secret = Arrays.copyOf(first, first.length);
                final CommandPrompt<char[]> secretPrompt = (CommandPrompt<char[]>) prompt;
                final CommandPromptValue<char[]> secretValue = CommandPromptValue.from(secretPrompt, secret);
                final CommandPromptValue<T> value = (CommandPromptValue<T>) secretValue;
                return value;
            } finally {
                Arrays.fill(first, ' ');
            }
        } else {
            return readPassword(prompt, console);
        }
    }

    /**
     * These prompts are used only for their text; the names are never recorded.
     */
    private static final CommandPrompt<char[]> CONFIRM_PASSWORD = CommandPrompt.usedPassword("confirm.password",
            new TranslatableMessage(CommandMessages.class, "CONSOLE_CONFIRM_PASSWORD", "", new Object[0]));
    private static final CommandPrompt<char[]> DO_NOT_MATCH = CommandPrompt.usedPassword("do.not.match",
            new TranslatableMessage(CommandMessages.class, "CONSOLE_PASSWORD_DOES_NOT_MATCH", "", new Object[0]));
    private static final CommandPrompt<char[]> EMPTY_PASSWORD = CommandPrompt.usedPassword("empty.password",
            new TranslatableMessage(CommandMessages.class, "CONSOLE_PASSWORD_EMPTY", "", new Object[0]));
}
