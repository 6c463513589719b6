/*
 * Gives pool messages from one resource bundle, loaded at class initialisation for the default
 * locale through this class's loader. from() wraps an id and arguments for translation later,
 * while format() looks up and fills the text at once.
 */
package oracle.dbtools.jdbc.pools;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.dbtools.common.TranslatableMessage;

/**
 * Messages of the database pools, looked up in the "oracle.dbtools.jdbc.pools.JDBCPoolMessages" bundle.
 */
public class JDBCPoolMessages {

    public static TranslatableMessage from(final String messageId, final Object... arguments) {
        return new TranslatableMessage(JDBCPoolMessages.class, messageId, "", arguments);
    }

    /**
     * A missing key yields "!key!".
     */
    public static String format(final String key, final Object... arguments) {
        try {
            // MessageFormat fills placeholders such as {0} with the arguments in order.
            return MessageFormat.format(BUNDLE.getString(key), arguments);
        } catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }

    private JDBCPoolMessages() {
    }

    private static final String BUNDLE_NAME = "oracle.dbtools.jdbc.pools.JDBCPoolMessages"; //$NON-NLS-1$

    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault(),
            JDBCPoolMessages.class.getClassLoader());
}
