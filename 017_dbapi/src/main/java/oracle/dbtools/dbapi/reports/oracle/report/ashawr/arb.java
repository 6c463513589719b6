/*
 * Serves localized strings, formatted messages and integers for the two keys below, all read from
 * one bundle that a single private instance loads when the class initializes. Missing keys come
 * back wrapped in exclamation marks rather than throwing.
 */
package oracle.dbtools.dbapi.reports.oracle.report.ashawr;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.dbtools.common.TranslatableMessage;

public class arb {
	public static final String NAME_001 = "NAME_001"; //$NON-NLS-1$

	public static final String NAME_000 = "NAME_000"; //$NON-NLS-1$

	private static final String BUNDLE_NAME = "oracle.dbtools.dbapi.reports.oracle.report.ashawr.arb"; //$NON-NLS-1$

	private static final arb INSTANCE = new arb();

	/**
	 * The default locale is read only once, so later calls to Locale.setDefault do not change what
	 * getString, format or getInteger return.
	 */
	private final ResourceBundle m_bundle = ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault(), arb.class.getClassLoader());

	private arb() {
	}

	public static TranslatableMessage from(String messageId) {
		return from(messageId, new Object[0]);
	}

	public static TranslatableMessage from(String messageId, Object... arguments) {
		// Makes no bundle lookup and does not check that the key exists. An empty string is passed
		// as the third argument.
		return new TranslatableMessage(arb.class, messageId, "", arguments);
	}


	/**
	 * A null key makes ResourceBundle.getString throw NullPointerException, which the catch below
	 * does not cover.
	 */
	protected String getStringImpl(String key) {
		try {
			return m_bundle.getString(key);
		}
		catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}

	public static String getString(String key) {
		return INSTANCE.getStringImpl(key);
	}

	public static String get(String key) {
		// Alias with identical behaviour to getString.
		return getString(key);
	}

	protected String formatImpl(String key, Object... arguments) {
		try {
			return MessageFormat.format(m_bundle.getString(key), arguments);
		}
		catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}

	public static String format(String key, Object... arguments) {
		return INSTANCE.formatImpl(key, arguments);
	}

	public final Integer getIntegerImpl(String key) {
		String s = getStringImpl(key);
		if (s.length() == 1 && Character.isLetter(s.charAt(0))) {
			return new Integer(s.charAt(0));
		}
		else {
			return Integer.valueOf(s);
		}
	}

	public static Integer getInteger(String key) {
		return INSTANCE.getIntegerImpl(key);
	}

	public static ResourceBundle getBundle(Locale locale) {
		return ResourceBundle.getBundle(BUNDLE_NAME, locale==null?Locale.getDefault():locale, arb.class.getClassLoader());
	}

	public static ResourceBundle getBundle() {
		return INSTANCE.m_bundle;
	}
}
