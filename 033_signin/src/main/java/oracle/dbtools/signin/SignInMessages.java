/*
 * Holds the message keys for the sign-in module and looks up their texts in its resource bundle. A
 * single private instance loads the bundle for the JVM default locale when the class initializes,
 * and the static getters delegate to it. A missing key returns the key wrapped in '!' instead of
 * throwing. from builds TranslatableMessage objects with an empty default text, and
 * getBundle(Locale) loads a separate bundle for any requested locale.
 */
package oracle.dbtools.signin;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.dbtools.common.TranslatableMessage;

public class SignInMessages {

    public static final String MISSING_STATE_COOKIE = "MISSING_STATE_COOKIE";
    public static final String INVALID_CSRF_TOKEN = "INVALID_CSRF_TOKEN";
    public static final String REDIRECT_PATH_ARGUMENT = "REDIRECT_PATH_ARGUMENT";
    public static final String INVALID_AUTH_CODE = "INVALID_AUTH_CODE";
    public static final String GENERATE_AUTH_CODE_DESCRIPTION = "GENERATE_AUTH_CODE_DESCRIPTION";
    public static final String PDB_ARGUMENT = "PDB_ARGUMENT";
    public static final String INVALID_REDIRECT = "INVALID_REDIRECT";
    public static final String ORDS_BASE_URL = "ORDS_BASE_URL";
    public static final String INVALID_CREDENTIALS = "INVALID_CREDENTIALS";
    public static final String DB_USER_ARGUMENT = "DB_USER_ARGUMENT";
    public static final String POOL_OPTION = "POOL_OPTION";
    
	public static TranslatableMessage from( final String messageId )
	{
		return from( messageId, new Object[ 0 ] );
	}

	public static TranslatableMessage from( final String messageId, final Object... arguments)
	{
		return new TranslatableMessage( SignInMessages.class, messageId, "", arguments );
	}

	private SignInMessages( ) {
		// The bundle is fixed at class initialization to the default locale then in force; if it
		// cannot be found, getBundle throws and the class fails to initialize.
		m_bundle = ResourceBundle.getBundle( BUNDLE_NAME, Locale.getDefault(), SignInMessages.class.getClassLoader() );
	}

	protected String getStringImpl( String key ) {
		try {
			return m_bundle.getString( key );
		} catch (MissingResourceException e ) {
			// For example, an absent key "FOO" yields "!FOO!", so missing texts show up on screen
			// instead of failing.
			return '!' + key + '!';
		}
	}

	public static String getString( String key ) {
		return INSTANCE.getStringImpl( key );
	}

	public static String get( String key ) {
		return getString( key );
	}

	protected String formatImpl( String key, Object... arguments ) {
		try {
			// Arguments fill the pattern's numbered slots, so "Hello {0}" with "x" gives "Hello
			// x"; a missing key returns the marked key without formatting.
			return MessageFormat.format( m_bundle.getString( key ), arguments );
		} catch (MissingResourceException e ) {
			return '!' + key + '!';
		}
	}

	public static String format( String key, Object... arguments ) {
		return INSTANCE.formatImpl( key, arguments );
	}

	public final Integer getIntegerImpl( String key ) {
		String s = getStringImpl(key) ;
		// A single-letter value gives that character's code, so "A" yields 65. Any other value
		// must parse as a decimal integer or Integer.valueOf throws NumberFormatException, which
		// also happens for the "!KEY!" returned when a key is missing.
		if ( s.length( ) == 1 && Character.isLetter( s.charAt( 0 ) ) ) {
			return new Integer(s.charAt( 0 ) );
		}
        return Integer.valueOf( s );
	}

	public static Integer getInteger( String key ) {
		return INSTANCE.getIntegerImpl( key );
	}
    
	public static ResourceBundle getBundle(Locale locale) {
		// A null locale falls back to the default locale current at call time, which may differ
		// from the one used for the shared bundle.
		if (locale == null) locale = Locale.getDefault();
		ResourceBundle resourceBundle = ResourceBundle.getBundle(BUNDLE_NAME, locale, SignInMessages.class.getClassLoader());
		return resourceBundle;
	}

	public static ResourceBundle getBundle() {
		return INSTANCE.m_bundle;
	}


	private static final String BUNDLE_NAME = "oracle.dbtools.signin.SignInMessages"; //$NON-NLS-1$

	private static final SignInMessages INSTANCE = new SignInMessages();

	private final ResourceBundle m_bundle;

}
