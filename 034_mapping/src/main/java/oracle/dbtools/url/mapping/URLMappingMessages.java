package oracle.dbtools.url.mapping;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.dbtools.common.TranslatableMessage;

/**
 * Resource bundle message ids, text and message creation.
 */
@SuppressWarnings("all")
public class URLMappingMessages {

    public static final String MAP_URL_DESCRIPTION = "MAP_URL_DESCRIPTION";
    public static final String MAP_URL_DB_NAME = "MAP_URL_DB_NAME";
    public static final String URL_MAPPING_NOT_FOUND = "URL_MAPPING_NOT_FOUND";
    public static final String MAP_URL_PATTERN = "MAP_URL_PATTERN";
    public static final String MAP_URL_SCHEMA_NAME = "MAP_URL_SCHEMA_NAME";
    public static final String MAP_URL_SERVICE_NAME = "MAP_URL_SERVICE_NAME";
    public static final String NOT_A_PDB = "NOT_A_PDB";
    public static final String MAP_URL_WORKSPACE = "MAP_URL_WORKSPACE";
    public static final String NOT_A_CDB = "NOT_A_CDB";
    public static final String MAP_URL_TYPE = "MAP_URL_TYPE";
    private static final String BUNDLE_NAME = "oracle.dbtools.url.mapping.URLMappingMessages";

    /**
     * Create a TranslatableMessage without arguments.
     *
     * @param messageId messageId
     * @return TranslatableMessage
     */
    public static TranslatableMessage from(final String messageId) {
        return from(messageId, new Object[0]);
    }

    /**
     * Create a TranslatableMessage.
     *
     * @param messageId messageId
     * @param arguments arguments
     * @return TranslatableMessage
     */
    public static TranslatableMessage from(final String messageId, final Object... arguments) {
        // Text is resolved later from this class's bundle; the empty string is passed as the
        // default text.
        return new TranslatableMessage(URLMappingMessages.class, messageId, "", arguments);
    }

    private final ResourceBundle m_bundle;

    private static final URLMappingMessages INSTANCE = new URLMappingMessages();

    /**
     * The instance bundle uses the JVM default locale fixed at class load; getBundle(Locale) loads
     * other locales.
     */
    private URLMappingMessages(){
        // singleton
        m_bundle = ResourceBundle.getBundle( BUNDLE_NAME, Locale.getDefault(), URLMappingMessages.class.getClassLoader());
    }

    protected String getStringImpl(String key) {
        try {
            return m_bundle.getString( key );
        }
        catch( MissingResourceException e ) {
            // A missing key yields the key wrapped in '!', e.g. "!NOT_A_PDB!", instead of an
            // exception.
            return '!' + key + '!';
        }
    }

    /**
     * Get a message by message id
     *
     * @param key message id
     * @return message text
     */
    public static String getString(String key) {
        return INSTANCE.getStringImpl(key);
    }

    /**
     * Get a message by message id
     *
     * @param key message id
     * @return message text
     */
    public static String get(String key) {
        return getString( key );
    }

    protected String formatImpl(String key, Object... arguments) {
        try {
            // Arguments use MessageFormat placeholders such as {0}; a missing key gives the same
            // '!' form.
            return MessageFormat.format(m_bundle.getString( key ), arguments);
        }
        catch( MissingResourceException e ) {
            return '!' + key + '!';
        }
    }

    /**
     * Get a formatted message based on an id and arguments.
     *
     * @param key message id
     * @param arguments substitution arguments
     * @return formatted message
     */
    public static String format(String key, Object... arguments) {
        return INSTANCE.formatImpl(key, arguments);
    }

    public final Integer getIntegerImpl(String key) {
        String s = getStringImpl(key);
        // A single letter value yields its character code, e.g. "A" gives 65; anything else must
        // parse as a decimal integer.
        if (s.length()==1 && Character.isLetter(s.charAt(0))) {
            return new Integer(s.charAt(0));
        } else {
            // Values that are not numeric, including the "!key!" form for a missing key, throw
            // NumberFormatException.
            return Integer.valueOf(s);
        }
    }

    /**
     * Get integers from the resource bundle
     *
     * @param key message id
     * @return Integer
     */
    public static Integer getInteger(String key)
    {
        return INSTANCE.getIntegerImpl(key);
    }

    public static ResourceBundle getBundle(final Locale locale) {
        // A null locale falls back to the JVM default.
        return ResourceBundle.getBundle( BUNDLE_NAME,
                locale == null ? Locale.getDefault() : locale,
                URLMappingMessages.class.getClassLoader() );
    }

    public static ResourceBundle getBundle() {
        return INSTANCE.m_bundle;
    }

}
