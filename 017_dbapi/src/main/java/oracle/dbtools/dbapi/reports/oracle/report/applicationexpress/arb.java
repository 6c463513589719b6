/*
 * Looks up localized text by key from one resource bundle, loaded with the JVM default locale when
 * the class initializes, and serves it through static methods that all delegate to a single
 * private instance. Plain lookups go from getString or get to getStringImpl, and formatted ones go
 * from format to formatImpl. getInteger parses the text that getStringImpl returns, so every path
 * reads the same cached m_bundle. A missing key never throws from the string paths. The from
 * methods skip the bundle and package the key and arguments into a TranslatableMessage bound to
 * this class.
 */
package oracle.dbtools.dbapi.reports.oracle.report.applicationexpress;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.dbtools.common.TranslatableMessage;

public class arb {
	/**
	 * Each key constant holds exactly its own field name, so the constant and the bundle key
	 * always match. Declaration order is not numeric and has no effect on lookup.
	 */
	public static final String NAME_049 = "NAME_049"; //$NON-NLS-1$

	public static final String NAME_048 = "NAME_048"; //$NON-NLS-1$

	public static final String NAME_047 = "NAME_047"; //$NON-NLS-1$

	public static final String NAME_046 = "NAME_046"; //$NON-NLS-1$

	public static final String NAME_045 = "NAME_045"; //$NON-NLS-1$

	public static final String NAME_044 = "NAME_044"; //$NON-NLS-1$

	public static final String NAME_043 = "NAME_043"; //$NON-NLS-1$

	public static final String NAME_042 = "NAME_042"; //$NON-NLS-1$

	public static final String NAME_041 = "NAME_041"; //$NON-NLS-1$

	public static final String NAME_040 = "NAME_040"; //$NON-NLS-1$

	public static final String NAME_039 = "NAME_039"; //$NON-NLS-1$

	public static final String NAME_038 = "NAME_038"; //$NON-NLS-1$

	public static final String NAME_037 = "NAME_037"; //$NON-NLS-1$

	public static final String NAME_036 = "NAME_036"; //$NON-NLS-1$

	public static final String NAME_035 = "NAME_035"; //$NON-NLS-1$

	public static final String NAME_034 = "NAME_034"; //$NON-NLS-1$

	public static final String NAME_033 = "NAME_033"; //$NON-NLS-1$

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

	public static final String NAME_016 = "NAME_016"; //$NON-NLS-1$

	public static final String NAME_015 = "NAME_015"; //$NON-NLS-1$

	public static final String NAME_014 = "NAME_014"; //$NON-NLS-1$

	public static final String NAME_013 = "NAME_013"; //$NON-NLS-1$

	public static final String NAME_012 = "NAME_012"; //$NON-NLS-1$

	public static final String NAME_011 = "NAME_011"; //$NON-NLS-1$

	public static final String NAME_010 = "NAME_010"; //$NON-NLS-1$

	public static final String NAME_072 = "NAME_072"; //$NON-NLS-1$

	public static final String NAME_071 = "NAME_071"; //$NON-NLS-1$

	public static final String NAME_070 = "NAME_070"; //$NON-NLS-1$

	public static final String NAME_009 = "NAME_009"; //$NON-NLS-1$

	public static final String NAME_008 = "NAME_008"; //$NON-NLS-1$

	public static final String NAME_007 = "NAME_007"; //$NON-NLS-1$

	public static final String NAME_006 = "NAME_006"; //$NON-NLS-1$

	public static final String NAME_005 = "NAME_005"; //$NON-NLS-1$

	public static final String NAME_004 = "NAME_004"; //$NON-NLS-1$

	public static final String NAME_069 = "NAME_069"; //$NON-NLS-1$

	public static final String NAME_003 = "NAME_003"; //$NON-NLS-1$

	public static final String NAME_068 = "NAME_068"; //$NON-NLS-1$

	public static final String NAME_002 = "NAME_002"; //$NON-NLS-1$

	public static final String NAME_067 = "NAME_067"; //$NON-NLS-1$

	public static final String NAME_001 = "NAME_001"; //$NON-NLS-1$

	public static final String NAME_066 = "NAME_066"; //$NON-NLS-1$

	public static final String NAME_000 = "NAME_000"; //$NON-NLS-1$

	public static final String NAME_065 = "NAME_065"; //$NON-NLS-1$

	public static final String NAME_064 = "NAME_064"; //$NON-NLS-1$

	public static final String NAME_063 = "NAME_063"; //$NON-NLS-1$

	public static final String NAME_062 = "NAME_062"; //$NON-NLS-1$

	public static final String NAME_061 = "NAME_061"; //$NON-NLS-1$

	public static final String NAME_060 = "NAME_060"; //$NON-NLS-1$

	public static final String NAME_059 = "NAME_059"; //$NON-NLS-1$

	public static final String NAME_058 = "NAME_058"; //$NON-NLS-1$

	public static final String NAME_057 = "NAME_057"; //$NON-NLS-1$

	public static final String NAME_056 = "NAME_056"; //$NON-NLS-1$

	public static final String NAME_055 = "NAME_055"; //$NON-NLS-1$

	public static final String NAME_054 = "NAME_054"; //$NON-NLS-1$

	public static final String NAME_053 = "NAME_053"; //$NON-NLS-1$

	public static final String NAME_052 = "NAME_052"; //$NON-NLS-1$

	public static final String NAME_051 = "NAME_051"; //$NON-NLS-1$

	public static final String NAME_050 = "NAME_050"; //$NON-NLS-1$

	private static final String BUNDLE_NAME = "oracle.dbtools.dbapi.reports.oracle.report.applicationexpress.arb"; //$NON-NLS-1$

	/**
	 * Created during class initialization. If the bundle cannot be found, the
	 * MissingResourceException thrown by the m_bundle initializer surfaces as an
	 * ExceptionInInitializerError the first time the class is used.
	 */
	private static final arb INSTANCE = new arb();

	private final ResourceBundle m_bundle = ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault(), arb.class.getClassLoader());

	private arb() {
	}

	/**
	 * Passes an explicit empty array so the call binds to the varargs overload. A bare
	 * from(messageId) here would resolve to this same method and recurse forever.
	 */
	public static TranslatableMessage from(String messageId) {
		return from(messageId, new Object[0]);
	}

	public static TranslatableMessage from(String messageId, Object... arguments) {
		return new TranslatableMessage(arb.class, messageId, "", arguments);
	}


	protected String getStringImpl(String key) {
		try {
			return m_bundle.getString(key);
		}
		catch (MissingResourceException e) {
			// A missing key such as NAME_999 yields "!NAME_999!", so untranslated text stays
			// visible instead of raising an error.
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
			// MessageFormat fills {0}, {1} and so on from the arguments in order. A placeholder
			// with no matching argument is left as written. A single quote in the bundle text
			// starts a quoted literal. A malformed pattern throws IllegalArgumentException, which
			// this catch does not handle.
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
		// A one-letter value is returned as its character code, so "A" gives 65. Anything else
		// must parse as a decimal integer such as "42". A missing key becomes "!KEY!", which
		// Integer.valueOf rejects with NumberFormatException.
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

	/**
	 * A null locale falls back to the default locale read at call time, not at class
	 * initialization. The bundle returned here is not stored in INSTANCE, so the static lookup
	 * methods keep using the cached one.
	 */
	public static ResourceBundle getBundle(Locale locale) {
		return ResourceBundle.getBundle(BUNDLE_NAME, locale==null?Locale.getDefault():locale, arb.class.getClassLoader());
	}

	public static ResourceBundle getBundle() {
		return INSTANCE.m_bundle;
	}
}
