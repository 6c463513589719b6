package oracle.dbtools.cmdline.io;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Locale;
import java.util.Objects;

import oracle.dbtools.common.secrets.Secrets;
import oracle.dbtools.common.util.Console;
import oracle.dbtools.common.util.IOStreamsProvider;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.ReadableReader;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.entrypoint.SystemState;
import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * I/O is synchronous and read using the {@link CommandPrompt} to indicate
 * meta-data such as:
 * <ol>
 * <li>The prompt (if any) to print</li>
 * <li>The form of the return values</li>
 * <li>The translation of the return value</li>
 * </ol>
 * Access is via the {@link #get(CommandPrompt)} method. The returned
 * {@link CommandPromptValue} contains the result.
 * 
 * @see CommandPrompt
 * @see CommandPromptValue
 */
public class CommandConsole {
    // Input stream is either characters or character arrays.
    // Output stream is only character which represent actual strings.
    private final CommandConsoleInput input;

    private final Iterable<Locale> localePreference;

    private final CommandConsoleOutput output;

    private final CommandConsoleRecording recording;

    /**
     * @param localePreference Locale settings to use. First entry being preferred
     * @param input Input stream.
     * @param output Output stream.
     */
    CommandConsole(Iterable<Locale> localePreference, CommandConsoleInput input, CommandConsoleOutput output) {
        this.localePreference = localePreference;
        this.input = input;
        this.output = output;
        // The recording shares the input's value conversion and secrets, so serialized secrets use
        // the same protection the input decodes with.
        this.recording = new CommandConsoleRecording(input.values());
    }

    /**
     * Prompts for input based on the meta-data contained in the prompt. Once (if)
     * input is available, the results of the data are returned.
     * <p>
     * 
     * @param <T> The type used as a hint for translating the text.
     * @param prompt Contains the meta-data to use when requesting input.
     * @return Contains the information returned by the prompt.
     * @throws IOException Input cannot be read.
     * @see CommandPromptValue
     */
    public <T> CommandPromptValue<T> get(CommandPrompt<T> prompt) throws IOException {
        Objects.requireNonNull(prompt);
        // The prompt is printed before reading, so interactive users see the question first; the
        // value is recorded only after a successful read, so a failed read leaves the recording
        // unchanged.
        final CommandPromptValue<T> value = prompt.prompt(this).read(prompt);
        recording.record(value);
        return value;
    }

    /**
     * Create a new console reading from the input of the provided system state and using the secrets of this
     * console. Prompts are discarded.
     * 
     * @param system contains the input.
     * @return An initialized command console.
     */
    public CommandConsole using(SystemState system) {
        final Appendable nullWriter = Text.writer(IOStreamsProvider.getInstance().nullStream());
        // Keeps the locale preference and the secrets of this console, but replaces the input and
        // discards all prompt output.
        return modify().input(input.secrets(), system.in()).output(nullWriter).build();
    }

    public Builder modify() {
        // The returned builder starts from this console's input, output and locale preference;
        // changing it does not alter this console.
        return new Builder().input(input).output(output).localePreference(localePreference);
    }

    public CommandConsoleRecording recording() {
        return recording;
    }

    /**
     * Print a translatable message.
     * 
     * @param message The message to print.
     * @return The console with the output appended. Finally, a newline is
     *         added.
     * @throws IOException Output cannot be printed.
     */
    public CommandConsole println(Translatable message) throws IOException {
        output.println(message.toString(localePreference));
        return this;
    }

    /* package */<T> CommandConsole prompt(Translatable prompt, Class<T> type, T defaultValue) throws IOException {
        // Only interactive input shows the prompt, followed by the default value if any
        if (input.isInteractive()) {
            StringBuilder text = new StringBuilder();
            final boolean hasDefault = defaultValue != null;
            text.append(prompt.toString(localePreference));
            if (hasDefault) {
                text.append(" [");
                // The default is rendered through the input's value conversion so it reads the
                // same way the input would parse it back.
                text.append(input.values().asString(defaultValue));
                text.append("]");
            }
            text.append(": ");
            output.print(text.toString());
        }
        return this;
    }

    /**
     * Dispatches to the input source, which decides how secrets and defaults are read.
     */
    private <T> CommandPromptValue<T> read(CommandPrompt<T> prompt) throws IOException {
        return input.read(prompt, this);
    }

    /**
     * A console that reads its input from the provided text.
     * 
     * @param secrets Cryptographic supporting utilities.
     * @param text The input lines to be read.
     * @return An initialized command console.
     */
    public static CommandConsole using(Secrets secrets, CharSequence text) {
        // The whole text is read line by line, one line per prompt, and prompts are discarded.
        return using(secrets, new StringReader(text.toString()));
    }

    /**
     * A console that replies using the provided input. Any prompts are discarded.
     * 
     * @param recording The input supplying the replies.
     * @return An initialized command console.
     */
    public static CommandConsole using(CommandConsoleInput recording) {
        final Appendable nullWriter = Text.writer(IOStreamsProvider.getInstance().nullStream());
        // No locale is given, so the builder's default locale applies.
        return new CommandConsole.Builder().input(recording).output(nullWriter).build();
    }

    /**
     * A console that can read, write, and print prompts using the provided console.
     * 
     * @param secrets Cryptographic supporting utilities.
     * @param console The console to adapt.
     * @return Adaptor console.
     */
    public static CommandConsole using(Secrets secrets, Console console) {
        // The same adaptor serves as input and output, so prompts and replies share one console.
        final CommandConsoleAdaptor adaptor = new CommandConsoleAdaptor(new Values(secrets), console);
        return new CommandConsole.Builder().input(adaptor).output(adaptor).build();
    }

    /**
     * Creates a console that is merely collecting the parsed input. Any prompts are emitted to
     * {@link IOStreamsProvider#nullStream()}
     * 
     * @param secrets Cryptographic supporting utilities.
     * @param reader Input to parse and store for prompts.
     * @return An initialized command console ready to read the provided Reader. Prompts will be emitted to
     *         {@link IOStreamsProvider#nullStream()}
     */
    public static CommandConsole using(Secrets secrets, Readable reader) {
        final Appendable nullWriter = Text.writer(IOStreamsProvider.getInstance().nullStream());
        return CommandConsole.using(secrets, reader, nullWriter);
    }

    /**
     * @param secrets Cryptographic supporting utilities.
     * @param reader Input to parse and store for prompts.
     * @param writer Output to use for command prompt messages.
     * @return An initialized command console ready to read the provided Reader and write.
     */
    public static CommandConsole using(Secrets secrets, Readable reader, Appendable writer) {
        return new CommandConsole.Builder().input(secrets, reader).output(writer).build();
    }

    /**
     * Fluent way to create a CommandConsole.
     */
    public static class Builder {
        /**
         * @return A ready to use immutable CommandConsole
         */
        public CommandConsole build() {
            // Input and output are not checked here; building without an input fails later, on
            // first use.
            return new CommandConsole(localePreference, input, output);
        }

        /**
         * @param input Input source to use.
         * @return Builder pattern support for using a fluent style.
         */
        public Builder input(CommandConsoleInput input) {
            this.input = input;
            return this;
        }

        public Builder input(Secrets secrets, Readable input) {
            // A null readable becomes empty input, so the first read returns end of stream instead
            // of failing on null.
            return input(secrets, input == null ? new StringReader("") : ReadableReader.asReader(input));
        }

        public Builder input(Secrets secrets, Reader input) {
            final CommandConsoleInput stream = CommandConsoleReader.from(secrets, input);
            return input(stream);
        }

        /**
         * @param locale The user's locale setting to use.
         * @return Builder pattern support for using a fluent style.
         */
        public Builder locale(Locale locale) {
            // A single locale becomes a one-entry preference list.
            return localePreference(Iterables.iterable(locale));
        }

        public Builder localePreference(Iterable<Locale> localePreference) {
            this.localePreference = localePreference;
            return this;
        }

        /**
         * @param output In memory representation of the display.
         * @return Builder pattern support for using a fluent style.
         */
        public Builder output(Appendable output) {
            final CommandConsoleWriter stream = CommandConsoleWriter.from(output);
            return output(stream);
        }

        /**
         * @param output Stream of the display.
         * @return Builder pattern support for using a fluent style.
         */
        public Builder output(CommandConsoleOutput output) {
            this.output = output;
            return this;
        }

        private CommandConsoleInput input;
        /**
         * Defaults to the JVM default locale when no preference is set.
         */
        private Iterable<Locale> localePreference = Iterables.iterable(Locale.getDefault());
        private CommandConsoleOutput output;
    }
}
