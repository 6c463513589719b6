/*
 * Resolves HTTP message texts by key from a resource bundle named after the class. One private
 * instance holds the bundle, loaded for the JVM default locale at class initialization, and
 * getString, get, format and getInteger delegate to it. from() instead wraps a key and its
 * arguments in a TranslatableMessage without reading the bundle.
 */
package oracle.dbtools.http;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.dbtools.common.TranslatableMessage;

public class HttpMessages {
    public static final String FORWARD_ERROR_TITLE = "FORWARD_ERROR_TITLE"; //$NON-NLS-1$
    /**
     * Constant names and key strings differ here: the bundle key uses a dot, as in JSONPayload.3,
     * so look it up through the constant rather than by the constant's name.
     */
    public static final String JSONPayload_3 = "JSONPayload.3"; //$NON-NLS-1$
    public static final String ResourceNotFound = "ResourceNotFound"; //$NON-NLS-1$
    public static final String JSONPayload_2 = "JSONPayload.2"; //$NON-NLS-1$
    public static final String JSONPayload_1 = "JSONPayload.1"; //$NON-NLS-1$
    public static final String JSONPayload_0 = "JSONPayload.0"; //$NON-NLS-1$
    public static final String ContentInfected = "ContentInfected"; //$NON-NLS-1$
    public static final String InvalidCursorError = "InvalidCursorError"; //$NON-NLS-1$
    public static final String DatabaseSessionClosed = "DatabaseSessionClosed"; //$NON-NLS-1$
    public static final String PathSyntaxError = "PathSyntaxError"; //$NON-NLS-1$
    public static final String ValidationFailed = "ValidationFailed"; //$NON-NLS-1$
    public static final String InvalidContentType = "InvalidContentType"; //$NON-NLS-1$
    public static final String CSRFTokenError = "CSRFTokenError"; //$NON-NLS-1$
    public static final String InvalidContent = "InvalidContent"; //$NON-NLS-1$
    /**
     * Also a dotted key, ForwardedRequests.InvalidLocation.
     */
    public static final String ForwardedRequests_InvalidLocation = "ForwardedRequests.InvalidLocation"; //$NON-NLS-1$
    public static final String CORSAccessDenied = "CORSAccessDenied"; //$NON-NLS-1$
    public static final String FORWARD_ERROR_DESCRIPTION = "FORWARD_ERROR_DESCRIPTION"; //$NON-NLS-1$
    public static final String DatabaseLimitExceeded = "DatabaseLimitExceeded"; //$NON-NLS-1$
    public static final String UnexpectedError = "UnexpectedError"; //$NON-NLS-1$
    public static final String AmbiguousPathTemplate = "AmbiguousPathTemplate"; //$NON-NLS-1$
    public static final String CSRFError = "CSRFError"; //$NON-NLS-1$
    public static final String DispatcherHookException = "DispatcherHookException"; //$NON-NLS-1$
    public static final String IllegalCharacters = "IllegalCharacters"; //$NON-NLS-1$
    public static final String DisabledService = "DisabledService"; //$NON-NLS-1$
    public static final String InsecureTransport = "InsecureTransport"; //$NON-NLS-1$
    public static final String MaxSessionsExceeded = "MaxSessionsExceeded"; //$NON-NLS-1$
    public static final String MissingContentType = "MissingContentType"; //$NON-NLS-1$

    private static final String BUNDLE_NAME = "oracle.dbtools.http.HttpMessages"; //$NON-NLS-1$
    private static final HttpMessages INSTANCE = new HttpMessages();

    /**
     * Loaded once through this class's own class loader; if no bundle named BUNDLE_NAME is found,
     * ResourceBundle.getBundle throws and HttpMessages fails to initialize.
     */
    private final ResourceBundle m_bundle = ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault(),
            HttpMessages.class.getClassLoader());

    private HttpMessages() {
    }

    /**
     * Return a TranslatableMessage for this translation bundle with
     * the given key and no arguments.
     *
     * @param messageId
     * @return <code>TranslatableMessage</code> for this key.
     */
    public static TranslatableMessage from(String messageId) {
        // Delegates to the varargs overload with an empty array.
        return from(messageId, new Object[] {});
    }

    public static TranslatableMessage from(String messageId, Object... arguments) {
        return new TranslatableMessage(HttpMessages.class, messageId, "", arguments);
    }

    protected String getStringImpl(String key) {
        try {
            return m_bundle.getString(key);
        } catch (MissingResourceException e) {
            // A lookup miss returns the key wrapped in exclamation marks, e.g. !ResourceNotFound!,
            // instead of throwing.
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
            // The bundle text is a MessageFormat pattern: a text of "{0} failed" with argument "x"
            // gives "x failed"; a missing key gives the !key! form and no formatting.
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
        // A single letter is read as its character code, so "a" returns 97.
        if (s.length() == 1 && Character.isLetter(s.charAt(0))) {
            return new Integer(s.charAt(0));
        }
        // Any other text must parse as a decimal integer; a missing key's !key! text makes this
        // throw NumberFormatException.
        return Integer.valueOf(s);
    }

    public static Integer getInteger(String key) {
        return INSTANCE.getIntegerImpl(key);
    }
    
	public static ResourceBundle getBundle(Locale locale) {
		// Each call asks ResourceBundle for the given locale, or the default for null, independent
		// of the bundle the instance holds.
		return ResourceBundle.getBundle(BUNDLE_NAME, locale==null ? Locale.getDefault() : locale, HttpMessages.class.getClassLoader());
	}
	public static ResourceBundle getBundle() {
		// Returns the bundle fixed at class initialization, whatever the default locale is now.
		return INSTANCE.m_bundle;
	}

}
