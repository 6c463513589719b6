package oracle.dbtools.cmdline.io;

import java.io.IOException;
import java.util.Objects;

import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * Identifies a data element that must be known used by a {@link CommandConsole} before proceeding.
 * 
 * @param <T> The type of value represented by this prompt.
 */
public class CommandPrompt<T> {
    /**
     * Convenience method to create a generic text prompt. @see {@link #builder(String, Translatable, Class)}.
     * 
     * @param name described for this instance. It must be unique within the enclosing {@link CommandConsole} instance.
     * @param prompt Initial text to display when requesting the value. This is most commonly an English question.
     * @return Basic prompt for getting a text response.
     */
    public static CommandPrompt<String> prompt(final String name, final Translatable prompt) {
        return builder(name, prompt, String.class).build();
    }

    /**
     * Convenience method to create a prompt for a password which, when entered interactively, is confirmed by
     * extra prompting. @see {@link #builder(String, Translatable, Class)}.
     * 
     * @param name described for this instance. It must be unique within the enclosing {@link CommandConsole} instance.
     * @param prompt Initial text to display when requesting the value. This is most commonly an English question.
     * @return Prompt for a password.
     */
    public static CommandPrompt<char[]> storedPassword(final String name, final Translatable prompt) {
        // STORE asks interactive users to confirm the password.
        return builder(name, prompt, char[].class).secretType(SecretType.STORE).build();
    }

    /**
     * Convenience method to create a prompt for a password which is read once without confirmation. @see
     * {@link #builder(String, Translatable, Class)}.
     * 
     * @param name described for this instance. It must be unique within the enclosing {@link CommandConsole} instance.
     * @param prompt Initial text to display when requesting the value. This is most commonly an English question.
     * @return Prompt for a password.
     */
    public static CommandPrompt<char[]> usedPassword(final String name, final Translatable prompt) {
        // USE reads once; the console uses it for its own confirmation and message prompts too.
        return builder(name, prompt, char[].class).secretType(SecretType.USE).build();
    }

    /**
     * Representation of the result type of this prompt, a default value for hinting, and a {@link Translatable}
     * text to display along with the value. Each instance is immutable and created via the {@link Builder}.
     * 
     * @see CommandConsole#get(CommandPrompt)
     */
    private CommandPrompt(final String name, final Translatable prompt, final Class<T> type, final T defaultValue,
            final SecretType secretType) {
        Objects.requireNonNull(name);
        Objects.requireNonNull(prompt);
        Objects.requireNonNull(type);
        Objects.requireNonNull(secretType);
        this.name = name;
        this.prompt = prompt;
        this.type = type;
        this.defaultValue = defaultValue;
        this.secretType = secretType;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof CommandPrompt))
            return false;
        CommandPrompt<?> other = (CommandPrompt<?>) obj;
        // Compares every field, including the default value; a char[] default compares by
        // identity, not content.
        return Objects.equals(defaultValue, other.defaultValue) && Objects.equals(name, other.name)
                && Objects.equals(prompt, other.prompt) && secretType == other.secretType
                && Objects.equals(type, other.type);
    }

    @Override
    public int hashCode() {
        return Objects.hash(defaultValue, name, prompt, secretType, type);
    }

    /**
     * Obtain a builder initialized with the values of this prompt.
     * 
     * @return A new builder.
     */
    public Builder<T> modify() {
        // The copy keeps the default and secret type, so derived prompts inherit them unless
        // overridden.
        return new Builder<T>(name, prompt, type).defaultValue(defaultValue).secretType(secretType);
    }

    /**
     * @return The name of this prompt.
     */
    public String name() {
        return name;
    }

    public Translatable prompt() {
        return prompt;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("CommandPrompt [name=");
        builder.append(name);
        builder.append(", type=");
        builder.append(type);
        builder.append(", secretType=");
        builder.append(secretType);
        builder.append("]");
        return builder.toString();
    }

    /**
     * Emit the {@link #prompt} text, along with any default value, on the console.
     * 
     * @param console That is interacting with the user.
     * @return The console that can be used for fluent interaction.
     * @throws IOException The prompt could not be written.
     */
    /* package */CommandConsole prompt(final CommandConsole console) throws IOException {
        return console.prompt(prompt, type, defaultValue);
    }

    /**
     * Start creating a {@link CommandPrompt} with the intent of asking a question.
     * 
     * @param <T> The type of the value sought.
     * @param name Identifier unique to the process this prompt is used with.
     * @param prompt Instructions for the user.
     * @param type The type of the value sought.
     * @return Builder for adding extra meta-data.
     */
    public static <T> Builder<T> builder(final String name, final Translatable prompt, final Class<T> type) {
        return new Builder<T>(name, prompt, type);
    }

    public static class Builder<T> {
        /**
         * Create Immutable instance of the {@link CommandPrompt command prompt}.
         */
        public CommandPrompt<T> build() {
            // Null fields set on the builder are rejected only here, by the constructor.
            return new CommandPrompt<T>(name, prompt, type, defaultValue, secretType);
        }

        public Builder<T> defaultValue(T defaultValue) {
            this.defaultValue = defaultValue;
            return this;
        }

        /**
         * Map this prompt to the keyword identifying the value.
         * 
         * @param name Contains the keyword sought.
         * @return This builder.
         */
        public Builder<T> name(String name) {
            this.name = name;
            return this;
        }

        public Builder<T> prompt(Translatable prompt) {
            this.prompt = prompt;
            return this;
        }

        public Builder<T> secretType(SecretType secretType) {
            this.secretType = secretType;
            return this;
        }

        public Builder<T> type(Class<T> type) {
            this.type = type;
            return this;
        }

        /**
         * @param name Keyword for recording input and as an identifier.
         * @param prompt Information relevant for the user agent.
         * @param type The type of the value sought.
         */
        /* package */Builder(final String name, final Translatable prompt, final Class<T> type) {
            name(name);
            // Prompts are not secret unless changed.
            secretType(SecretType.NONE);
            prompt(prompt);
            type(type);
        }
        private T defaultValue;
        private String name;

        private Translatable prompt;

        private SecretType secretType;

        private Class<T> type;
    }

    /** Optional value presented to the user. */
    final T defaultValue;

    /** Initial blurb containing meta-data. */
    final Translatable prompt;

    final SecretType secretType;

    final Class<T> type;

    /** Recording or lookup keyword. */
    private final String name;

    /**
     * Enumeration of secrets. NONE marks a value that is not secret.
     */
    public enum SecretType {
        NONE, STORE, USE;

        /* package */ boolean isSecret() {
            // STORE and USE are both secret; only NONE is plain.
            return NONE != this;
        }
    }
}
