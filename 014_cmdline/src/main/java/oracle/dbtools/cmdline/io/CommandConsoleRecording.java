package oracle.dbtools.cmdline.io;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.common.secrets.Secrets;

/**
 * Maintains a record of user interactions with the {@link CommandConsole}. The recording can be serialized in a
 * properties format, each value preceded by its prompt as a comment.
 */
public class CommandConsoleRecording extends CommandPromptInput implements Iterable<CommandPromptValue<?>> {
    /**
     * Insertion ordered, keyed by prompt name, for lookup when replaying.
     */
    private final Map<String, CommandPromptValue<?>> byName;

    /**
     * Keeps every answer in order, including repeats of the same prompt.
     */
    private final List<CommandPromptValue<?>> records = new ArrayList<>();

    CommandConsoleRecording(Values secrets) {
        super(secrets);
        this.byName = new LinkedHashMap<>();

    }

    /**
     * Serialize the prompts using the provided stream and return.
     * 
     * @param stream To use.
     * @return The stream parameter
     * @throws IOException Writing out the representation could not be completed.
     */
    public <T extends Appendable> T append(T stream) throws IOException {
        final Serializer out = new Serializer(stream);
        for (CommandPromptValue<?> value : this) {
            final CommandPrompt<?> prompt = value.prompt();
            final String name = prompt.name();
            // Prompt comments are always written in US English so a recording reads the same
            // whatever the user locale.
            final String promptText = prompt.prompt.toString(EN_US);
            out.comment(promptText);
            switch (prompt.secretType) {
            case NONE:
                out.property(name, value.get());
                break;
            default:
                try {
                    // Secrets are written in their protected form
                    out.property(prompt.name(), values().asString(values().asSecret(value.get())));
                } catch (IOException e) {
                    // Appendable declares IOException, so the rethrow covers only the secret
                    // conversion.
                    throw new IllegalStateException(e);
                }
                break;
            }
        }
        return stream;
    }

    @Override
    public void close() throws IOException {
    }

    @Override
    public Iterator<CommandPromptValue<?>> iterator() {
        return records.iterator();
    }

    @Override
    public <T> CommandPromptValue<T> read(CommandPrompt<T> prompt, CommandConsole console) throws IOException {
        final CommandPromptValue<?> value = byName.get(prompt.name());
        if (value == null) {
            throw new MissingCommandPromptValueException(prompt);
        }
        // Unchecked cast: a value recorded under the same name with another type fails only when
        // used.
        return (CommandPromptValue<T>) value;
    }

    /**
     * Represent this instance as a String.
     * 
     * @see #append(Appendable)
     */
    @Override
    public String toString() {
        try {
            return append(new StringBuilder()).toString();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    CommandConsoleRecording record(CommandPromptValue<?> value) {
        records.add(value);
        // A prompt can be answered twice: the last value wins
        byName.put(value.prompt().name(), value);
        return this;
    }

    /**
     * Read all the entries in the provided file.
     * 
     * @param secrets Cryptography services.
     * @param recording Recorded properties that can be used to drive the console with an automated process. The
     *        assumed encoding is UTF-8.
     * @return Pre-scripted input.
     * @throws IOException The file does not exist or cannot be read.
     */
    public static CommandConsoleInput read(Secrets secrets, Path recording) throws IOException {
        // Checked first so a missing file raises NoSuchFileException naming the path.
        if (Files.exists(recording)) {
            // Files.newBufferedReader decodes UTF-8.
            try (Reader reader = Files.newBufferedReader(recording)) {
                return read(secrets, reader);
            }
        } else {
            throw new NoSuchFileException(recording.toString());
        }
    }

    /**
     * Read all the entries in the provided recording.
     * 
     * @param secrets Cryptography services.
     * @param reader Recorded properties.
     * @return Pre-scripted input.
     * @throws IOException The recording cannot be read.
     */
    static CommandConsoleInput read(Secrets secrets, Reader reader) throws IOException {
        final Properties props = new Properties();
        // Properties.load joins continuation lines, undoing the indentation the serializer writes.
        props.load(reader);
        return new SerializedRecording(new Values(secrets), props);
    }

    private static final List<Locale> EN_US = Arrays.asList(Locale.US);

    /**
     * Input answering prompts by name from recorded properties.
     */
    static class SerializedRecording extends CommandConsoleInput {

        private final Properties recorded;

        SerializedRecording(Values values, Properties recorded) {
            super(values);
            this.recorded = recorded;
        }

        @Override
        public void close() {
        }

        @Override
        public boolean isInteractive() {
            return false;
        }

        @Override
        public String read() throws IOException {
            // Values are only available by prompt name
            throw new UnsupportedOperationException();
        }

        @SuppressWarnings("unchecked")
        @Override
        public <T> CommandPromptValue<T> read(CommandPrompt<T> prompt, CommandConsole console) throws IOException {
            String name = prompt.name();
            // Any secret type is looked up by name and converted from its protected form; a
            // missing secret has no default and throws.
            if (prompt.secretType.isSecret()) {
                String text = recorded.getProperty(name);
                if (text == null) {
                    throw new MissingCommandPromptValueException(prompt);
                }
                // Decode the result
                final CommandPrompt<char[]> secretPrompt = (CommandPrompt<char[]>) prompt;
                final char[] cipherText = text.toCharArray();
                final char[] secret = values().secret(cipherText);
                final CommandPromptValue<char[]> secretValue = CommandPromptValue.from(secretPrompt, secret);
                final CommandPromptValue<T> value = (CommandPromptValue<T>) secretValue;
                return value;
            } else {
                // A missing plain value falls back to the prompt default rendered as text and
                // parsed back to the prompt type.
                final String value = recorded.getProperty(name, values().asString(prompt.defaultValue));
                return CommandPromptValue.from(prompt, super.values().valueOf(prompt.type, value));
            }
        }

        @Override
        public char[] readPassword() throws IOException {
            // Values are only available by prompt name
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Serializes to a properties format. Comments will decorate the exported format.
     */
    static class Serializer {
        /**
         * Prepare to serialize to the provided stream.
         * 
         * @param out Output stream to use.
         * @throws NullPointerException The stream cannot be null.
         */
        public Serializer(Appendable out) {
            Objects.requireNonNull(out);
            this.out = out;
        }

        Serializer comment(CharSequence text) throws IOException {
            if (text != null) {
                out.append("# ");
                out.append(text.toString());
                out.append("\n");
            }
            return this;
        }

        /**
         * Write out the property with an indentation for continuation based lines.
         * 
         * @param name Property name.
         * @param value Property value.
         * @return this
         * @throws IOException Appending failed.
         */
        Serializer property(CharSequence name, Object value) throws IOException {
            // Null names or values are skipped silently, so nothing is written for them.
            if (name != null && value != null) {
                final String normalizedName = escapeName(name);
                // Remembered so continuation lines of the value align under the first value
                // character; for name "db.user" the indent is 7 + 2 = 9.
                nameIndent = normalizedName.length() + DELIMITER.length();
                out.append(normalizedName);
                out.append(DELIMITER);
                out.append(escapeValue(value));
                out.append("\n");
            }
            return this;
        }

        private String escapeName(CharSequence name) {
            // whitespace and separator characters must be escaped in keys within .properties files
            final String trimmed = name.toString().trim();
            // Each colon, space, tab, equals sign or pipe gets a backslash so the key survives
            // loading.
            final String escaped = trimmed.replaceAll("([:| |\\t|=])", "\\\\$1");
            return escaped;
        }

        private String escapeValue(Object value) {
            // Leading and trailing whitespace is dropped, since properties loading strips leading
            // whitespace anyway.
            // Backslashes are doubled so properties loading reads them back literally.
            final String trimmed = value.toString().trim().replace("\\", "\\\\");
            final StringBuilder b = new StringBuilder();
            final Matcher matcher = LINE_DELIMITER.matcher(trimmed);
            int start = 0;
            // Each CRLF, CR or LF becomes a backslash-newline continuation plus indentation,
            // keeping multi-line values in one property.
            while (matcher.find(start)) {
                b.append(trimmed.subSequence(start, matcher.start()));

                // Escape
                b.append("\\\n");

                // Align
                for (int i = 0; i < nameIndent; i++) {
                    b.append(' ');
                }

                start = matcher.end();
            }
            b.append(trimmed.substring(start));
            return b.toString();
        }
        private int nameIndent = 0;
        private final Appendable out;

        /**
         * String separating the name/value.
         */
        private static final String DELIMITER = ": ";

        /**
         * Line delimiters to be escaped as continuation lines.
         */
        private static final Pattern LINE_DELIMITER = Pattern.compile("\\r\\n|\\r|\\n");

    }

}
