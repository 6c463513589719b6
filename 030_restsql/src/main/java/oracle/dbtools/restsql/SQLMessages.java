package oracle.dbtools.restsql;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.dbtools.common.TranslatableMessage;

/**
 * error message text.
 */
public class SQLMessages {

  /**
   * Get the translatable message for the given message ID.
   *
   * @param messageId the message ID
   * @return the translatable message.
   */
  public static TranslatableMessage from(String messageId) {
    // Delegates with an empty argument array so both overloads build messages the same way.
    return from(messageId, new Object[0]);
  }

  /**
   * Get the translatable message for the given message ID, with optional
   * arguments.
   *
   * @param messageId the message ID
   * @param arguments optional formatting arguments
   * @return the translatable message.
   */
  public static TranslatableMessage from(String messageId, Object... arguments) {
    // The empty string is passed as the third constructor argument; message lookup is keyed on
    // this class and the ID.
    return new TranslatableMessage(SQLMessages.class, messageId, "", arguments);
  }

  /** Private constructor. */
  private SQLMessages() {
    // nothing
  }

  /**
   * Try to return string from bundle, given a literal key.
   * if throws missing resource exception, then return the key surrounded by "!"s
   */
  protected String getStringImpl(String key) {
    try {
      // A missing key yields "!key!" instead of an exception, so absent translations show up
      // visibly in output.
      return m_bundle.getString( key );
    }
    catch( MissingResourceException e ) {
      return '!' + key + '!';
    }
  }

  /**
   * Return string from error messages bundle, given a literal key.
   * if throws missing resource exception, then return the key surrounded by "!"s
   * @param key message key
   * @return message string.
   */
  static public String getString(String key) {
      return INSTANCE.getStringImpl( key );
  }

  /**
   * Return string from error messages bundle, given a literal key.
   * if throws missing resource exception, then return the key surrounded by "!"s.
   * This is an alias for {@code getString(String key)} that is more convenient to use.
   * @see SQLMessages#getString(String)
   * @param key message key
   * @return the message string
   */
  public static String get(String key) {
    return getString(key);
  }

  /**
   * Try to return formatted string from bundle, given a literal key.
   * if throws missing resource exception, then return the key surrounded by "!"s
   */
  protected String formatImpl(String key, Object... args) {
    try {
      // Both the lookup and the formatting sit in the try, but only a missing key is caught; a
      // malformed pattern still throws IllegalArgumentException.
      String pattern =  m_bundle.getString( key );
      return MessageFormat.format(pattern, args);
    } catch( MissingResourceException e ) {
      return '!' + key + '!';
    }
  }

  /**
   * Return a formatted string from the error messages bundle, given a literal key.
   * if throws missing resource exception, then return the key surrounded by "!"s.
   *
   * @see MessageFormat#format(String, Object[])
   * @param key message format key
   * @param args arguments to format
   * @return message string.
   *
   */
  static public String format(String key, Object... args) {
    return INSTANCE.formatImpl(key, args);
  }

  /**
   * Try to return an integer from bundle, given a literal key.
   * A single letter value yields its character code.
   * @param key message key
   * @return the integer value.
   */
  public final Integer getIntegerImpl(String key) {
    String s = getStringImpl(key);
    // A one-letter value such as "A" yields its character code, 65, rather than a parse failure.
    if (s.length() == 1 && Character.isLetter(s.charAt(0))) {
     return new Integer(s.charAt(0));
    } else {
      // Any other value must parse as a decimal integer; a missing key gives "!key!" here and so
      // throws NumberFormatException.
      return Integer.valueOf(s);
    }
  }

  /**
   * Return a integer from the error messages bundle, given a literal key.
   *
   * @param key message key
   * @return the integer value.
   *
   */

  static public Integer getInteger(String key) {
    return INSTANCE.getIntegerImpl(key);
  }

  /** fetch Resource bundle. */
  public static ResourceBundle getBundle( final Locale locale ) {
    // A null locale falls back to the JVM default. Loading uses this class's loader so the bundle
    // is found inside the plugin.
    return ResourceBundle.getBundle( BUNDLE_NAME,
        null == locale ? Locale.getDefault() : locale,
        SQLMessages.class.getClassLoader());
  }

  public static ResourceBundle getBundle(  ) {
      // Returns the bundle cached at class load for the default locale; it does not track later
      // locale changes.
      return INSTANCE.m_bundle;
}


  // Fully-qualified name of resource bundle.
  private static final String BUNDLE_NAME = "oracle.dbtools.restsql.SQLMessages";

  // Singleton instance for easy use with convenience methods such as getString, etc.
  private static final SQLMessages INSTANCE = new SQLMessages();

  // Resource bundle.
  private final ResourceBundle m_bundle = ResourceBundle.getBundle(
      BUNDLE_NAME, Locale.getDefault(), SQLMessages.class.getClassLoader());

/*
 #
 #   Message keys
 #
 */

public static final String ORDS_24005_ACTION = "ORDS_24005_ACTION";
/**
 * Keys of the form ORDS_240nn_MESSAGE, _CAUSE and _ACTION match the error numbers 24000 plus the
 * offsets in SQLServletError.
 */
public static final String ORDS_24000_ACTION = "ORDS_24000_ACTION";
public static final String ORDS_24003_ACTION = "ORDS_24003_ACTION";
public static final String ContentTypeNotAccepted = "ContentTypeNotAccepted";
public static final String ORDS_24005_MESSAGE = "ORDS_24005_MESSAGE";
public static final String ORDS_24003_MESSAGE = "ORDS_24003_MESSAGE";
public static final String ORDS_24001_MESSAGE = "ORDS_24001_MESSAGE";
public static final String ORDS_24000_MESSAGE = "ORDS_24000_MESSAGE";
public static final String ORDS_24001_CAUSE = "ORDS_24001_CAUSE";
public static final String ORDS_24000_CAUSE = "ORDS_24000_CAUSE";
public static final String BadRequest = "BadRequest";
public static final String SQL_SCRIPT_DESCRIPTION = "SQL_SCRIPT_DESCRIPTION";
public static final String ORDS_24001_ACTION = "ORDS_24001_ACTION";
public static final String ORDS_24004_ACTION = "ORDS_24004_ACTION";
public static final String ORDS_24004_CAUSE = "ORDS_24004_CAUSE";
public static final String ORDS_24002_ACTION = "ORDS_24002_ACTION";
public static final String DisabledServletNotAvailable = "DisabledServletNotAvailable";
public static final String ORDS_24003_CAUSE = "ORDS_24003_CAUSE";
public static final String ORDS_24004_MESSAGE = "ORDS_24004_MESSAGE";
public static final String ORDS_24002_MESSAGE = "ORDS_24002_MESSAGE";
public static final String ORDS_24002_CAUSE = "ORDS_24002_CAUSE";
public static final String SQL_SCRIPT_LABEL = "SQL_SCRIPT_LABEL";
public static final String ORDS_24005_CAUSE = "ORDS_24005_CAUSE";

/*
 #
 # end of Message keys
 #
 */

}
