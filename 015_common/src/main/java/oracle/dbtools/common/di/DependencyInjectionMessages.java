/*
 * Static access to the DependencyInjectionMessages resource bundle. One shared instance loads the
 * bundle for the default locale when the class initializes, and the lookup helpers read from it. A
 * key missing from the bundle comes back as the key wrapped in exclamation marks, such as
 * "!IO_ERROR!", rather than throwing. getBundle(Locale) instead performs a fresh lookup for the
 * given locale.
 */
package oracle.dbtools.common.di;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.dbtools.common.TranslatableMessage;

public class DependencyInjectionMessages {
  private DependencyInjectionMessages() {
    this.m_bundle =
        ResourceBundle.getBundle(
            "oracle.dbtools.common.di.DependencyInjectionMessages",
            Locale.getDefault(),
            (oracle.dbtools.common.di.DependencyInjectionMessages.class).getClassLoader());
  }

  public static TranslatableMessage from(String messageId) {
    return from(messageId, new Object[0]);
  }

  public static TranslatableMessage from(String messageId, Object... arguments) {
    return new TranslatableMessage(
        (oracle.dbtools.common.di.DependencyInjectionMessages.class), messageId, "", arguments);
  }

  protected String getStringImpl(String key) {
    String str;
    try {
      str = m_bundle.getString(key);
    } catch (MissingResourceException e) {
      str = '!' + key + '!';
    }
    return str;
  }

  public static String getString(String key) {
    return INSTANCE.getStringImpl(key);
  }

  public static String get(String key) {
    return getString(key);
  }

  protected String formatImpl(String key, Object... arguments) {
    String str;
    try {
      // MessageFormat fills {0}-style placeholders; single quotes in the pattern act as escapes.
      str = MessageFormat.format(m_bundle.getString(key), arguments);
    } catch (MissingResourceException e) {
      str = '!' + key + '!';
    }
    return str;
  }

  public static String format(String key, Object... arguments) {
    return (INSTANCE).formatImpl(key, arguments);
  }

  public final Integer getIntegerImpl(String s) {
    String str = getStringImpl(s);
    // A single-letter value gives its character code and anything else is parsed, so "A" gives 65
    // and "42" gives 42; a non-numeric value, including a "!key!" marker, throws
    // NumberFormatException.
    Integer i = (str.length() != 1 || !Character.isLetter(str.charAt(0))) ? Integer
        .valueOf(str) : Integer.valueOf(str.charAt(0));
    return i;
  }

  public static Integer getInteger(String s) {
    return INSTANCE.getIntegerImpl(s);
  }

  public static ResourceBundle getBundle(Locale locale) {
    // A null locale falls back to the default locale.
    return ResourceBundle.getBundle(BUNDLE_NAME, locale != null ? locale : Locale.getDefault(),
        (DependencyInjectionMessages.class).getClassLoader());
  }

  public static ResourceBundle getBundle() {
    return INSTANCE.m_bundle;
  }

  public static final String IO_ERROR = "IO_ERROR";
  public static final String NO_PROVIDERS_FOUND = "NO_PROVIDERS_FOUND";
  private static final String BUNDLE_NAME =
      "oracle.dbtools.common.di.DependencyInjectionMessages";
  private static final DependencyInjectionMessages INSTANCE = new DependencyInjectionMessages();
  private final ResourceBundle m_bundle;
}
