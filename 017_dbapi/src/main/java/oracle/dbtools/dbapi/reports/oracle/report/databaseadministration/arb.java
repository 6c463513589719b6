/*
 * Resolves keys against one resource bundle that is cached in a single private instance when the
 * class initializes. getString and get return the raw text, and format runs it through
 * MessageFormat. getInteger parses the text as a number, or returns a lone letter as its character
 * code. The from methods build a TranslatableMessage from the key and arguments without reading
 * the bundle. getBundle(Locale) does a separate lookup in the same bundle family for callers that
 * need a locale other than the default.
 */
package oracle.dbtools.dbapi.reports.oracle.report.databaseadministration;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.dbtools.common.TranslatableMessage;

public class arb {
	/**
	 * Each constant's value equals its field name, so the constant and the bundle key never
	 * diverge.
	 */
	public static final String NAME_016 = "NAME_016"; //$NON-NLS-1$

	public static final String NAME_015 = "NAME_015"; //$NON-NLS-1$

	public static final String NAME_014 = "NAME_014"; //$NON-NLS-1$

	public static final String NAME_045 = "NAME_045"; //$NON-NLS-1$

	public static final String NAME_013 = "NAME_013"; //$NON-NLS-1$

	public static final String NAME_044 = "NAME_044"; //$NON-NLS-1$

	public static final String NAME_012 = "NAME_012"; //$NON-NLS-1$

	public static final String NAME_043 = "NAME_043"; //$NON-NLS-1$

	public static final String NAME_011 = "NAME_011"; //$NON-NLS-1$

	public static final String NAME_042 = "NAME_042"; //$NON-NLS-1$

	public static final String NAME_010 = "NAME_010"; //$NON-NLS-1$

	public static final String NAME_041 = "NAME_041"; //$NON-NLS-1$

	public static final String NAME_040 = "NAME_040"; //$NON-NLS-1$

	public static final String NAME_009 = "NAME_009"; //$NON-NLS-1$

	public static final String NAME_008 = "NAME_008"; //$NON-NLS-1$

	public static final String NAME_039 = "NAME_039"; //$NON-NLS-1$

	public static final String NAME_007 = "NAME_007"; //$NON-NLS-1$

	public static final String NAME_038 = "NAME_038"; //$NON-NLS-1$

	public static final String NAME_006 = "NAME_006"; //$NON-NLS-1$

	public static final String NAME_037 = "NAME_037"; //$NON-NLS-1$

	public static final String NAME_005 = "NAME_005"; //$NON-NLS-1$

	public static final String NAME_036 = "NAME_036"; //$NON-NLS-1$

	public static final String NAME_004 = "NAME_004"; //$NON-NLS-1$

	public static final String NAME_035 = "NAME_035"; //$NON-NLS-1$

	public static final String NAME_003 = "NAME_003"; //$NON-NLS-1$

	public static final String NAME_002 = "NAME_002"; //$NON-NLS-1$

	public static final String NAME_034 = "NAME_034"; //$NON-NLS-1$

	public static final String NAME_001 = "NAME_001"; //$NON-NLS-1$

	public static final String NAME_033 = "NAME_033"; //$NON-NLS-1$

	public static final String NAME_000 = "NAME_000"; //$NON-NLS-1$

	public static final String NAME_032 = "NAME_032"; //$NON-NLS-1$

	public static final String NAME_031 = "NAME_031"; //$NON-NLS-1$

	public static final String NAME_030 = "NAME_030"; //$NON-NLS-1$

	public static final String NAME_029 = "NAME_029"; //$NON-NLS-1$

	public static final String NAME_028 = "NAME_028"; //$NON-NLS-1$

	public static final String NAME_027 = "NAME_027"; //$NON-NLS-1$

	public static final String NAME_026 = "NAME_026"; //$NON-NLS-1$

	public static final String NAME_025 = "NAME_025"; //$NON-NLS-1$

	public static final String NAME_024 = "NAME_024"; //$NON-NLS-1$

	public static final String NAME_023 = "NAME_023"; //$NON-NLS-1$

	public static final String NAME_022 = "NAME_022"; //$NON-NLS-1$

	public static final String NAME_021 = "NAME_021"; //$NON-NLS-1$

	public static final String NAME_020 = "NAME_020"; //$NON-NLS-1$

	public static final String NAME_019 = "NAME_019"; //$NON-NLS-1$

	public static final String NAME_018 = "NAME_018"; //$NON-NLS-1$

	public static final String NAME_017 = "NAME_017"; //$NON-NLS-1$

	/**
	 * Shared by the cached m_bundle and by getBundle(Locale), so both read the same bundle family.
	 */
	private static final String BUNDLE_NAME = "oracle.dbtools.dbapi.reports.oracle.report.databaseadministration.arb"; //$NON-NLS-1$

	private static final arb INSTANCE = new arb();

	private final ResourceBundle m_bundle = ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault(), arb.class.getClassLoader());

	/**
	 * Private, so INSTANCE is the only object and every static helper shares its bundle.
	 */
	private arb() {
	}

	public static TranslatableMessage from(String messageId) {
		return from(messageId, new Object[0]);
	}

	/**
	 * The key is not checked against the bundle here. A bad key surfaces only when the message is
	 * resolved elsewhere.
	 */
	public static TranslatableMessage from(String messageId, Object... arguments) {
		return new TranslatableMessage(arb.class, messageId, "", arguments);
	}


	protected String getStringImpl(String key) {
		try {
			return m_bundle.getString(key);
		}
		catch (MissingResourceException e) {
			// A missing key such as NAME_046 yields "!NAME_046!".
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
			// With no arguments, the placeholders stay in the output as written. A doubled single
			// quote in the bundle text is needed to print one apostrophe.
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
		// For example, "x" returns 120, its character code. "7" is not a letter, so it goes to
		// Integer.valueOf and returns 7.
		if (s.length() == 1 && Character.isLetter(s.charAt(0))) {
			return new Integer(s.charAt(0));
		}
		else {
			// An empty value or any non-numeric text, including the "!KEY!" fallback, throws
			// NumberFormatException.
			return Integer.valueOf(s);
		}
	}

	public static Integer getInteger(String key) {
		return INSTANCE.getIntegerImpl(key);
	}

	public static ResourceBundle getBundle(Locale locale) {
		return ResourceBundle.getBundle(BUNDLE_NAME, locale==null?Locale.getDefault():locale, arb.class.getClassLoader());
	}

	/**
	 * Returns the bundle cached at class initialization, always for the locale that was the
	 * default at that time.
	 */
	public static ResourceBundle getBundle() {
		return INSTANCE.m_bundle;
	}
}
