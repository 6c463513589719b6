/*
 * Looks up localized gateway error text through one shared instance whose bundle is loaded once,
 * for the JVM default locale, when the class initializes; the static methods delegate to that
 * instance's *Impl methods. Later default-locale changes do not reach it, while getBundle(Locale)
 * looks up afresh and uses the default locale for a null one. The from methods instead wrap a
 * message id and arguments in a TranslatableMessage bound to this class.
 */
package oracle.dbtools.apex;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.dbtools.common.TranslatableMessage;

public class PLSQLGatewayErrors {
	public static final String ORDS_22001_ACTION = "ORDS_22001_ACTION";
	public static final String ORDS_22001_MESSAGE = "ORDS_22001_MESSAGE";
	public static final String ORDS_22001_CAUSE = "ORDS_22001_CAUSE";

	private PLSQLGatewayErrors(){
		m_bundle = ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault(), PLSQLGatewayErrors.class.getClassLoader()); 
	}
	
	public static TranslatableMessage from (final String messageId)
	{
		// Passes an empty array rather than null, so the message always carries a non-null
		// argument list.
		return from (messageId, new Object[0]);
	}

	public static TranslatableMessage from (final String messageId, final Object... arguments)
	{
		return new TranslatableMessage(PLSQLGatewayErrors.class,messageId,"",arguments);
	}
	
	private static final String BUNDLE_NAME = "oracle.dbtools.apex.PLSQLGatewayErrors"; //$NON-NLS-1$

	protected String getStringImpl (String key) {
        try {
            return m_bundle.getString(key);
        } catch (MissingResourceException e) {
            // A missing key comes back as text such as !ORDS_22001_CAUSE! instead of an exception.
            return '!' + key + '!';
        }
	}
	
	public static String getString (String key) {
		return INSTANCE.getStringImpl(key);
	}
	
	/**
	 * Convenience method for getString(*)
	 * @param key
	 * @return the value of key
	 */
	public static String get (String key) {
		return getString (key);
	}

	protected String formatImpl(String key, Object... arguments) {
        try {
        	String pattern = m_bundle.getString(key);
            // Placeholders are filled from arguments, e.g. pattern 'Procedure {0}' with argument
            // 'x' gives 'Procedure x'; a missing key returns !key! with no arguments applied.
            return MessageFormat.format(pattern, arguments);
        } catch (MissingResourceException e) {
            return '!' + key + '!';
        }
	}
	
	public static String format (String key, Object... arguments) {
		return INSTANCE.formatImpl(key, arguments);
	}
	
	public final Integer getIntegerImpl (String key) {
		String s = getStringImpl(key);
		// A one-letter value maps to its character code, so 'A' gives 65; anything else must parse
		// as a decimal integer, and a missing key's !key! text makes valueOf throw
		// NumberFormatException.
		if (s.length() == 1 && Character.isLetter(s.charAt(0))) {
			//special mapping (for key codes) from char to int value
			return new Integer(s.charAt(0));
		}
		return Integer.valueOf(s);
	}
	
	public static Integer getInteger (String key) {
		return INSTANCE.getIntegerImpl(key);
	}
	
	private final static PLSQLGatewayErrors INSTANCE = new PLSQLGatewayErrors();

	private final ResourceBundle m_bundle;

	public static ResourceBundle getBundle(Locale locale) {
        return ResourceBundle.getBundle(BUNDLE_NAME, locale == null ? Locale.getDefault()
                : locale, PLSQLGatewayErrors.class.getClassLoader()); 
    }

	/**
	 * @return backed ResourceBundle
	 */
    public static ResourceBundle getBundle() {
    	return INSTANCE.m_bundle;
	}
}
