/*
 * Gives access to the sign-in message bundle. Constant keys name message, cause and action texts,
 * and static methods look them up or format them through one shared instance. That bundle is
 * loaded once, when the class initializes, for the default locale. A lookup of a missing key
 * returns the key wrapped in exclamation marks instead of throwing.
 */
package oracle.dbtools.signin;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.dbtools.common.TranslatableMessage;

public class SignInErrors {
	public static final String ORDS_27002_CAUSE = "ORDS_27002_CAUSE";
	public static final String ORDS_27003_MESSAGE = "ORDS_27003_MESSAGE";
	public static final String ORDS_27003_ACTION = "ORDS_27003_ACTION";
	public static final String ORDS_27002_ACTION = "ORDS_27002_ACTION";
	public static final String ORDS_27001_MESSAGE = "ORDS_27001_MESSAGE";
	public static final String ORDS_27001_ACTION = "ORDS_27001_ACTION";
	public static final String ORDS_27001_CAUSE = "ORDS_27001_CAUSE";
	public static final String ORDS_27002_MESSAGE = "ORDS_27002_MESSAGE";
	public static final String ORDS_27003_CAUSE = "ORDS_27003_CAUSE";
	private static final String BUNDLE_NAME = "oracle.dbtools.signin.SignInErrors"; //$NON-NLS-1$

	private static final SignInErrors INSTANCE = new SignInErrors();

	private SignInErrors() {
		
	 	m_bundle = java.util.ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault(), SignInErrors.class.getClassLoader());
	}
	

private final ResourceBundle m_bundle;

	public static TranslatableMessage from(String messageId) {
		return from(messageId,new Object[0]);
	}
	public static TranslatableMessage from(String messageId, Object... arguments) {
		// Only records this class, the key and the arguments in a TranslatableMessage; no bundle
		// lookup happens here.
		return new TranslatableMessage(SignInErrors.class, messageId, "", arguments);
	}
	
	protected String getStringImpl(final String key) {
		try {
			return m_bundle.getString(key);
		} catch (final MissingResourceException e) {
			// A missing key "X" yields "!X!", which makes absent texts visible in the output.
			return '!' + key + '!';
		}
	}
	public static String getString(final String key) {
		return INSTANCE.getStringImpl(key);
	}
	
	public static String get(final String key) {
		return getString(key);
	}

	protected String formatImpl(final String key, final Object... arguments) {
		try {
			return MessageFormat.format(m_bundle.getString(key), arguments);
		} catch (final MissingResourceException e) {
			return '!' + key + '!';
		}
	}
	public static String format(final String key, final Object... arguments) {
		return INSTANCE.formatImpl(key, arguments);
	}
	public final java.lang.Integer getIntegerImpl(final String key) {
		final String s = getStringImpl(key);
		// A single letter returns its character code, so "A" gives 65. Any other text must parse
		// as a decimal integer, or a NumberFormatException is thrown, which is always the case for
		// a missing key's "!key!" text.
		if (s.length() == 1 && Character.isLetter(s.charAt(0)))
			return new java.lang.Integer(s.charAt(0));
		return Integer.valueOf(s);
	}
	public static java.lang.Integer getInteger(final String key) {
		return INSTANCE.getIntegerImpl(key);
	}
	public static ResourceBundle getBundle(Locale locale) {
		// Unlike getBundle(), this loads a bundle for the given locale on every call, using the
		// default locale when passed null.
		return java.util.ResourceBundle.getBundle(BUNDLE_NAME, locale==null?Locale.getDefault():locale, SignInErrors.class.getClassLoader());
	}
	public static ResourceBundle getBundle(){
		return INSTANCE.m_bundle;
	}
	
}
