package oracle.dbtools.common.errors;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.plugin.api.errors.ProductErrorMessage;
import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * Build product error messages from product error messages resources.
 * 
 * Message ids are built from the identifier, with '-' replaced by '_', followed by the name of the message part,
 * for example <code>ORDS_..._MESSAGE</code>.
 *
 */
public class ProductErrorMessages {

    /**
     * Builder of product error messages.
     *
     */
    static public class Builder {

        /**
         * Constructor.
         * 
         * @param messagesClass
         *            to lookup messages from.
         * @param id
         *            of message.
         */
        private Builder(Class<?> messagesClass, ProductErrorMessage.Identifier id) {
            this.messagesClass = messagesClass;
            this.id = id;
        }

        /**
         * Set the action, i.e. what can be done.
         * 
         * If not set use the {@link ProductErrorMessages#ACTION} message.
         * 
         * @param arguments
         *            arguments to the message.
         * @return builder
         */
        public Builder action(Object... arguments) {
            // The arguments are bound to the default ACTION key for this id, not to a custom
            // message.
            return action(translatable(ACTION, arguments));
        }

        /**
         * Set the action.
         * 
         * If not set use the {@link ProductErrorMessages#ACTION} message.
         * 
         * @param action
         *            to set.
         * @return builder
         */
        public Builder action(Translatable action) {
            this.action = action;
            return this;
        }

        /**
         * Create the product error message.
         * 
         * @return the product error message.
         */
        public ProductErrorMessage build() {
            // Any unset part falls back to its id-derived key with no arguments. A part set
            // through its varargs setter keeps the arguments it was given.
            Translatable message = this.message == null ? translatable(MESSAGE)
                            : this.message;
            Translatable cause = this.cause == null ? translatable(CAUSE)
                            : this.cause;
            Translatable action = this.action == null ? translatable(ACTION)
                            : this.action;
            // The identifier creates the resulting ProductErrorMessage from the three resolved
            // parts.
            return id.errorMessage(message, cause, action);
        }

        /**
         * Set the cause or use {@link ProductErrorMessages#CAUSE} if not set.
         * 
         * @param arguments
         *            to translatable.
         * @return builder
         */
        public Builder cause(Object... arguments) {
            return cause(translatable(CAUSE, arguments));
        }

        /**
         * Set the cause or use {@link ProductErrorMessages#CAUSE} if not set.
         * 
         * @param cause
         *            to use.
         * @return builder.
         */
        public Builder cause(Translatable cause) {
            this.cause = cause;
            return this;
        }

        /**
         * Set the message.
         * 
         * @param arguments
         *            to translatable.
         * @return builder
         */
        public Builder message(Object... arguments) {
            return message(translatable(MESSAGE, arguments));
        }

        /**
         * Set the message, i.e. {@link ProductErrorMessage#message()}.
         * 
         * @param message
         *            to use.
         * @return builder.
         */
        public Builder message(Translatable message) {
            this.message = message;
            return this;
        }

        /**
         * All the message identifiers start with this text.
         * 
         * @param id
         *            identifier.
         * @param name
         *            of the particular message part.
         * @return message identifier as a text.
         */
        static private String messageId(ProductErrorMessage.Identifier id, String name) {
            // 20 is only an initial capacity hint. The builder grows for longer identifiers.
            StringBuilder b = new StringBuilder(20);
            // Every '-' is replaced, not just the first. For an identifier whose text is ORDS-1234
            // and the name MESSAGE, the key is ORDS_1234_MESSAGE.
            b.append(id.toString().replace('-', '_'));
            b.append('_');
            b.append(name);
            return b.toString();
        }

        /**
         * Create translatable for main message parts.
         * 
         * @param name
         *            of message.
         * @param arguments
         *            to translatable.
         * @return translatable
         */
        private TranslatableMessage translatable(String name, Object... arguments) {
            // The key is looked up relative to messagesClass. The arguments are passed through
            // unchanged.
            return new TranslatableMessage(messagesClass,

                            messageId(id, name),
                            "",
                            arguments);
        }

        /**
         * Explanation of the action that can be taken.
         * 
         * Default will use {@link ProductErrorMessages#ACTION}.
         * 
         * @see ProductErrorMessage#action()
         */
        private Translatable action;

        /**
         * Explanation of the cause.
         * 
         * Default will {@link ProductErrorMessages#CAUSE}
         * 
         * @see ProductErrorMessage#cause()
         */
        private Translatable cause;

        /**
         * The externally visible error form the client perspective. It indicates to the developer what to expect when
         * this error occurs.
         */
        private final ProductErrorMessage.Identifier id;

        /**
         * User displayable text that is used for {@link ProductErrorMessage#message()}. Defaults to
         * {@link ProductErrorMessages#MESSAGE}.
         */
        private Translatable message;

        /**
         * Class for which the identifier is relative to and would give the best results to searching and looking up
         * translations.
         */
        private final Class<?> messagesClass;
    }

    /**
     * Create a new builder.
     * 
     * @param messagesClass
     *            to lookup message from.
     * @param code
     *            to build the message id from.
     * @return builder
     * @see #from(Class, ProductErrorMessage.Identifier)
     */
    static public Builder from(Class<?> messagesClass, int code) {
        // The identifier combines the fixed ORDS prefix with the number.
        ProductErrorMessage.Identifier id = ProductErrorMessage.Identifier.of(PREFIX, code);
        return from(messagesClass, id);
    }

    /**
     * Create new builder.
     * 
     * @param messagesClass
     *            to lookup messages from.
     * @param id
     *            message identifier.
     * @return builder
     */
    static public Builder from(Class<?> messagesClass, ProductErrorMessage.Identifier id) {
        // No null checks. A null id fails later in build() or in messageId().
        return new Builder(messagesClass, id);
    }

    /**
     * The "ORDS" part of a message id, see {@link #from(Class, int)}.
     * 
     * @return prefix
     */
    public String prefix() {
        // Instance method that always returns the same constant as from(Class, int) uses.
        return PREFIX;
    }

    /** Name of suggested action. */
    static private final String ACTION = "ACTION";
    /** Name of suggested cause. */
    static private final String CAUSE = "CAUSE";
    /** Name of suggested message. */
    static private final String MESSAGE = "MESSAGE";

    /** Prefix of the message identifiers. */
    static private final String PREFIX = "ORDS";
}
