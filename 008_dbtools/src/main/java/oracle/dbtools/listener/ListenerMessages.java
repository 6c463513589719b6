/*
 * Looks up listener messages in one resource bundle that a private singleton loads at class
 * initialization with the default locale, and the static lookup methods delegate to it. The from
 * methods instead wrap a key and its arguments in a TranslatableMessage tied to this class, so the
 * lookup happens later.
 */
package oracle.dbtools.listener;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.dbtools.common.TranslatableMessage;

public class ListenerMessages {
	
	public static final String PDFNotSupported = "PDFNotSupported";
	public static final String UnavailableException_0 = "UnavailableException.0";
	public static final String InfectedFileException_0 = "InfectedFileException.0";
	
	
	
	/**
	 * Passes an empty argument array, so the message has nothing to substitute.
	 */
	public static TranslatableMessage from(String messageId) {
	    return from(messageId, new Object[0]);
	  }
	
	
	public static TranslatableMessage from(String messageId, final Object... arguments) {
	    return new TranslatableMessage(ListenerMessages.class, messageId, "", arguments);
	  }
	
	
	  private static final String BUNDLE_NAME = "oracle.dbtools.listener.ListenerMessages";
	  
	  private ListenerMessages()
	  {
	    this.m_bundle = ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault(), ListenerMessages.class.getClassLoader());
	  }

	  
	  protected String getStringImpl(final String key)
	  {
	    try
	    {
	      return this.m_bundle.getString(key);
	    } catch (MissingResourceException e) {
	      // A missing key returns the key between exclamation marks instead of throwing; for
	      // example, "X" gives "!X!".
	      return '!' + key + '!';
	    }
	  }


	  public static String getString(final String key)
	  {
	    return INSTANCE.getStringImpl(key);
	  }


	  public static String get(final String key)
	  {
	    return getString(key);
	  }

	  
	  protected String formatImpl(final String key, final Object... arguments) {
	      try { 

	        // MessageFormat fills {0}, {1} and so on from the arguments; a missing key gives the
	        // same !key! marker, unformatted.
	        return MessageFormat.format(this.m_bundle.getString(key), arguments);
	      } catch (MissingResourceException e) {
	        return '!' + key + '!';
	      }
	  }

	  
	  public static String format(final String key, final Object... arguments) {
	    return INSTANCE.formatImpl(key, arguments);
	  }

	  
	  public final Integer getIntegerImpl(final String key)
	  {
	    String s = getStringImpl(key);
	    // A single letter such as "A" returns its character code, 65; any other text, for example
	    // "42", is parsed as a decimal integer.
	    if ((s.length() != 1) || (!Character.isLetter(s.charAt(0))))
	    {
	      return Integer.valueOf(s);
	    }
	    return new Integer(s.charAt(0));
	  }

	  
	  public static Integer getInteger(final String key)
	  {
	    return INSTANCE.getIntegerImpl(key);
	  }

	  
	  public static java.util.ResourceBundle getBundle(final Locale locale)
	  {
	    // Loads a new bundle for the given locale, or for the default locale when it is null,
	    // whereas getBundle() returns the instance loaded once.
	    return ResourceBundle.getBundle(BUNDLE_NAME, locale == null ? Locale.getDefault() : locale, ListenerMessages.class.getClassLoader());
	  }


	  public static java.util.ResourceBundle getBundle()
	  {
	    return INSTANCE.m_bundle;
	  }
	  private final ResourceBundle m_bundle;
	  private static final ListenerMessages INSTANCE = new ListenerMessages();

	  


}
