/*
 * Looks up localized message text for the common database tooling from one resource bundle, loaded
 * once for the default locale through this class's class loader. The static methods delegate to a
 * single private instance that holds the bundle, so callers never construct the class. getString,
 * format and getInteger read a key, and then fill MessageFormat arguments or parse a number. A
 * missing key becomes a !key! placeholder instead of an exception, and from wraps a key in a
 * TranslatableMessage.
 */
package oracle.dbtools.common;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class DbCommonMessages {

    /**
     * Keys into the bundle; most equal their field name, but JDBCException_0 and
     * ConfigurationValues_0 map to dotted keys.
     */
    public static final String PROXY_BLACKLISTED = "PROXY_BLACKLISTED";
    public static final String CONTAINER_DOES_NOT_EXIST = "CONTAINER_DOES_NOT_EXIST";
    public static final String PASSWORD_DESCRIPTION = "PASSWORD_DESCRIPTION";
    public static final String CONFIGURATION_IS_TEMPLATE = "CONFIGURATION_IS_TEMPLATE";
    public static final String INVALID_WALLET_ARCHIVE = "INVALID_WALLET_ARCHIVE";
    public static final String JDBCException_0 = "JDBCException.0";
    public static final String PORT_DESCRIPTION = "PORT_DESCRIPTION";
    public static final String JDBC_DRIVER_TYPE_DESCRIPTION = "JDBC_DRIVER_TYPE_DESCRIPTION";
    public static final String PROXY_NOT_AUTHORIZED = "PROXY_NOT_AUTHORIZED";
    public static final String JDBC_INITIAL_LIMIT_DESCRIPTION = "JDBC_INITIAL_LIMIT_DESCRIPTION";
    public static final String HOST_DESCRIPTION = "HOST_DESCRIPTION";
    public static final String CMAN_REFUSED_BASED_ON_FILTERING_RULES = "CMAN_REFUSED_BASED_ON_FILTERING_RULES";
    public static final String SET_CONTAINER_FAILED = "SET_CONTAINER_FAILED";
    public static final String JDBC_INACTIVITY_TIMEOUT_DESCRIPTION = "JDBC_INACTIVITY_TIMEOUT_DESCRIPTION";
    public static final String JDBC_MIN_LIMIT_DESCRIPTION = "JDBC_MIN_LIMIT_DESCRIPTION";
    public static final String DB_CONN_TYPE_DESCRIPTION = "DB_CONN_TYPE_DESCRIPTION";
    public static final String BAD_CONFIGURATION = "BAD_CONFIGURATION";
    public static final String INVALID_CREDENTIALS = "INVALID_CREDENTIALS";
    public static final String CONNDESC_FOUND_NOT_ENOUGH = "CONNDESC_FOUND_NOT_ENOUGH";
    public static final String JDBC_DRIVER_NAME_DESCRIPTION = "JDBC_DRIVER_NAME_DESCRIPTION";
    public static final String USER_DESCRIPTION = "USER_DESCRIPTION";
    public static final String SERVICE_DESCRIPTION = "SERVICE_DESCRIPTION";
    public static final String CMAN_REFUSED_BASED_ON_SERVICE_ACL_FILTERING = "CMAN_REFUSED_BASED_ON_SERVICE_ACL_FILTERING";
    public static final String CONNDESC_FOUND_NOT_EXACT = "CONNDESC_FOUND_NOT_EXACT";
    public static final String UNMODIFIED_WALLET_ARCHIVE = "UNMODIFIED_WALLET_ARCHIVE";
    public static final String DOES_NOT_EXIST = "DOES_NOT_EXIST";
    public static final String MISSING_PASSWORD = "MISSING_PASSWORD";
    public static final String MAX_SESSIONS_EXCEEDED = "MAX_SESSIONS_EXCEEDED";
    public static final String SERVICE_DOES_NOT_EXIST = "SERVICE_DOES_NOT_EXIST";
    public static final String ConfigurationValues_0 = "ConfigurationValues.0";
    public static final String JDBC_AUTH_ENABLED_DESCRIPTION = "JDBC_AUTH_ENABLED_DESCRIPTION";
    public static final String CONNDESC_INVALID_VALUE = "CONNDESC_INVALID_VALUE";
    public static final String JDBC_MAX_STATEMENTS_LIMIT_DESCRIPTION = "JDBC_MAX_STATEMENTS_LIMIT_DESCRIPTION";
    public static final String MISSING_WALLET_PASSWORD = "MISSING_WALLET_PASSWORD";
    public static final String POOL_INVALID_LIFE_CYCLE_STATE = "POOL_INVALID_LIFE_CYCLE_STATE";
    public static final String UNEXPECTED_POOL_ERROR = "UNEXPECTED_POOL_ERROR";
    public static final String JDBC_MAX_LIMIT_DESCRIPTION = "JDBC_MAX_LIMIT_DESCRIPTION";
    public static final String CONNDESC_INVALID_REPLACEMENT = "CONNDESC_INVALID_REPLACEMENT";
    public static final String BASIC_AUTHENTICATION_STRATEGY_ERROR = "BASIC_AUTHENTICATION_STRATEGY_ERROR";

    /**
     * A compile-time constant, so it is already set when INSTANCE is constructed on the next line
     * during class initialization.
     */
    private static final String BUNDLE_NAME = "oracle.dbtools.common.DbCommonMessages";
    private static final DbCommonMessages INSTANCE = new DbCommonMessages();
    /**
     * Resolved once, when INSTANCE is created, with the default locale of that moment; later
     * changes to the default locale do not reach it.
     */
    private final ResourceBundle m_bundle = ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault(),
            DbCommonMessages.class.getClassLoader());

    private DbCommonMessages() {
    }

    public static TranslatableMessage from(final String messageId) {
        return from(messageId, new Object[] {});
    }

    public static TranslatableMessage from(final String messageId, final Object... arguments) {
        // Does not read the bundle; it only pairs this class, the key, an empty string and the
        // arguments in a TranslatableMessage.
        return new TranslatableMessage(DbCommonMessages.class, messageId, "", arguments);
    }

    protected String getStringImpl(final String key) {
        try {
            return m_bundle.getString(key);
        } catch (MissingResourceException e) {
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
            // The bundle text is a MessageFormat pattern: text 'Missing {0}' with argument user
            // gives 'Missing user'. A missing key returns the !key! placeholder unformatted.
            return MessageFormat.format(m_bundle.getString(key), arguments);
        } catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }

    public static String format(final String key, final Object... arguments) {
        return INSTANCE.formatImpl(key, arguments);
    }

    public final Integer getIntegerImpl(final String key) {
        String s = getStringImpl(key);
        // A single-letter value is returned as its character code, so A gives 65. Anything else is
        // parsed as a decimal integer, and a non-numeric value, including the !key! placeholder,
        // makes Integer.valueOf throw NumberFormatException.
        if (s.length() == 1 && Character.isLetter(s.charAt(0))) {
            return new Integer(s.charAt(0));
        }
        return Integer.valueOf(s);
    }

    public static Integer getInteger(final String key) {
        return INSTANCE.getIntegerImpl(key);
    }

    /**
     * Loads a bundle on each call and falls back to the default locale when locale is null;
     * getBundle() returns the cached one instead.
     */
    public static ResourceBundle getBundle(final Locale locale) {
        return ResourceBundle.getBundle(BUNDLE_NAME, locale == null ? Locale.getDefault() : locale,
                DbCommonMessages.class.getClassLoader());
    }

    public static ResourceBundle getBundle() {
        return INSTANCE.m_bundle;
    }

}
