/*
 * Looks up HTTP error texts by key from a resource bundle named after the class, loaded once for
 * the JVM default locale when the class initializes. getString, get, format and getInteger go
 * through a single private instance that holds that bundle, while from() only packages a key and
 * arguments as a TranslatableMessage.
 */
package oracle.dbtools.http;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.dbtools.common.TranslatableMessage;

public class HttpErrors {
    public static final String ORDS_13003_MESSAGE = "ORDS_13003_MESSAGE"; //$NON-NLS-1$
    public static final String ORDS_13001_CAUSE = "ORDS_13001_CAUSE"; //$NON-NLS-1$
    public static final String ORDS_13003_ACTION = "ORDS_13003_ACTION"; //$NON-NLS-1$
    public static final String ORDS_13003_CAUSE = "ORDS_13003_CAUSE"; //$NON-NLS-1$
    public static final String ORDS_13001_MESSAGE = "ORDS_13001_MESSAGE"; //$NON-NLS-1$
    public static final String ORDS_13002_ACTION = "ORDS_13002_ACTION"; //$NON-NLS-1$
    public static final String ORDS_13001_ACTION = "ORDS_13001_ACTION"; //$NON-NLS-1$
    public static final String ORDS_13002_CAUSE = "ORDS_13002_CAUSE"; //$NON-NLS-1$
    public static final String ORDS_13002_MESSAGE = "ORDS_13002_MESSAGE"; //$NON-NLS-1$

    private static final String BUNDLE_NAME = "oracle.dbtools.http.HttpErrors"; //$NON-NLS-1$
    private static final HttpErrors INSTANCE = new HttpErrors();

    private final ResourceBundle m_bundle = ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault(),
            HttpErrors.class.getClassLoader());

    private HttpErrors() {
    }

    /**
     * Return a TranslatableMessage for this translation bundle with
     * the given key and no arguments.
     *
     * @param messageId
     * @return <code>TranslatableMessage</code> for this key.
     */
    public static TranslatableMessage from(String messageId) {
        // Passes an empty argument array so both overloads build the message the same way.
        return from(messageId, new Object[] {});
    }

    public static TranslatableMessage from(String messageId, Object... arguments) {
        return new TranslatableMessage(HttpErrors.class, messageId, "", arguments);
    }

    protected String getStringImpl(String key) {
        try {
            return m_bundle.getString(key);
        } catch (MissingResourceException e) {
            // A missing key such as ORDS_13001_CAUSE yields !ORDS_13001_CAUSE!, so the gap shows
            // in the output instead of failing the call.
            return '!' + key + '!';
        }
    }

    public static String getString(String key) {
        return INSTANCE.getStringImpl(key);
    }

    public static String get(String key) {
        return getString(key);
    }

    protected String formatImpl(String key, Object... arguments) {
        try {
            // MessageFormat fills {0}, {1} and so on from the arguments in order and treats single
            // quotes as escapes, so a literal apostrophe in the bundle text must be doubled.
            return MessageFormat.format(m_bundle.getString(key), arguments);
        } catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }

    public static String format(String key, Object... arguments) {
        return INSTANCE.formatImpl(key, arguments);
    }

    public final Integer getIntegerImpl(String key) {
        String s = getStringImpl(key);
        // A one-letter value returns its character code, e.g. "A" gives 65; anything else goes to
        // Integer.valueOf, which throws NumberFormatException for non-numeric text, including the
        // !key! form of a missing key.
        if (s.length() == 1 && Character.isLetter(s.charAt(0))) {
            return new Integer(s.charAt(0));
        }
        return Integer.valueOf(s);
    }

    public static Integer getInteger(String key) {
        return INSTANCE.getIntegerImpl(key);
    }
    
	public static ResourceBundle getBundle(Locale locale) {
		// Fetched afresh for the requested locale, or the default when null, rather than taken
		// from the bundle the instance holds.
		return ResourceBundle.getBundle(BUNDLE_NAME, locale==null ? Locale.getDefault() : locale, HttpErrors.class.getClassLoader());
	}
	public static ResourceBundle getBundle() {
		return INSTANCE.m_bundle;
	}
}
