package oracle.dbtools.sdw.installer;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.dbtools.common.TranslatableMessage;

/**
 * Message catalog for the SDW installer; keys map to entries in the SDWInstallMessages resource
 * bundle.
 */
public class SDWInstallMessages
{
	/**
	 * Constant for key Error: this is not a console - cannot run interactive sdw configuration 
	 */
	public static final String ERR_CONSOLE_NULL = "ERR_CONSOLE_NULL";
	/**
	 * Constant for key "REST Enabled SQL"
	 */
	public static final String OPTION_REST_ENABLED_SQL = "OPTION_REST_ENABLED_SQL";
	/**
	 * Constant for key Schema
	 */
	public static final String SCHEMA = "SCHEMA";
	/**
	 * Constant for key SYS User name:
	 */
	public static final String SYS_USER = "SYS_USER";
	/**
	 * Constant for key DBAPI
	 */
	public static final String OPTION_DBAPI = "OPTION_DBAPI";
	/**
	 * Constant for key SQL Developer Web
	 */
	public static final String OPTION_SQLDEV_WEB = "OPTION_SQLDEV_WEB";
	/**
	 * Constant for key REST-enabled DB API 
	 */
	public static final String OPTION_REST_ENABLED_DBAPI = "OPTION_REST_ENABLED_DBAPI";
	/**
	 * Constant for key Error SYS User/Password or feature list is not valid
	 */
	public static final String ERR_CMD_OPTIONS_INVALID = "ERR_CMD_OPTIONS_INVALID";
	/**
	 * Constant for key Description
	 */
	public static final String DESCRIPTION = "DESCRIPTION";
	/**
	 * Constant for key DbAPI#\tThis feature has the ORDS packages required for Database API.\n\tInstalling this feature upgrades and compiles the ORDS packages to the current ORDS version.\n\tThis feature is required when the Database API is enabled for a schema. 
	 */
	public static final String DESCRIP_FEATURE_DB_API = "DESCRIP_FEATURE_DB_API";
	/**
	 * Constant for key Add feature (Enter for none)
	 */
	public static final String PROMPT_ADD_FEATURE = "PROMPT_ADD_FEATURE";
	/**
	 * Constant for key RestEnabledSQL\n\tA single feature that enables REST-enabled SQL.\n\tRequires that the schema is REST enabled.\n\t This feature does not enable Database API but this and Database API in addition\n\tto ORacle Rest Data Services(ORDS) provide the base level fro Database actions/SQL Developer web.\n\t 
	 */
	public static final String DESCRIP_FEATURE_RESTENABLE_SQL = "DESCRIP_FEATURE_RESTENABLE_SQL";
	/**
	 * Constant for key Service name: 
	 */
	public static final String SERVICE_NAME = "SERVICE_NAME";
	/**
	 * Constant for key Port: 
	 */
	public static final String PORT = "PORT";
	/**
	 * Constant for key Host: 
	 */
	public static final String HOST = "HOST";
	/**
	 * Constant for key SqDevWebdbaPi\tThis feature allows the use of SQL Developer Web in ORDS. \n\tThis feature requires base REST-enabled SQL.\n\tRequires that the schema is REST enabled and Database API must be installed. 
	 */
	public static final String DESCRIP_FEATURE_SDW = "DESCRIP_FEATURE_SDW";
	/**
	 * Constant for key none
	 */
	public static final String OPTION_NONE = "OPTION_NONE";
	/**
	 * Constant for key SYS Password: 
	 */
	public static final String SYS_PASSWORD = "SYS_PASSWORD";
	/**
	 * Must match the resource bundle base name; changing it makes every lookup fall back to the
	 * !key! form.
	 */
	private static final String BUNDLE_NAME = "oracle.dbtools.sdw.installer.SDWInstallMessages"; //$NON-NLS-1$

	/**
	 * Created eagerly at class load, so the bundle locale is the JVM default at that moment; later
	 * default-locale changes do not affect the static getters.
	 */
	private static final SDWInstallMessages INSTANCE = new SDWInstallMessages();

	private final ResourceBundle m_bundle;

	private SDWInstallMessages()
	{
	  Locale loc = Locale.getDefault();
		// Throws MissingResourceException during class initialisation if no bundle exists at all,
		// which fails every static access to this class.
		m_bundle = ResourceBundle.getBundle(BUNDLE_NAME, loc, SDWInstallMessages.class.getClassLoader());
	}

  /**
   * Create a TranslatableMessage from the message catalog (or just return the
   * key, if can't be found in the catalog)
   *
   * @param messageKey
   *          The untranslated message key ("special" or plain text)
   * @return A newly created TranslatableMessage
   */
  public static TranslatableMessage from(String messageKey)
  {
    return from(messageKey, new Object[0]);
  }
  
  /**
   * Create a TranslatableMessage from the message catalog (or just return the
   * key, if can't be found in the catalog)
   *
   * @param messageKey
   *          The untranslated message key ("special" or plain text)
   * @return A newly created TranslatableMessage
   */
  public static TranslatableMessage from(String messageKey, Object ... arguments)
  {
	  // Lookup is deferred to TranslatableMessage using this class and the key, with an empty
	  // string passed alongside the arguments.
	  return new TranslatableMessage(SDWInstallMessages.class, messageKey, "", arguments);
  }

	/**
	 * Return the localized version for the given key of the class.
	 * Might return the key surrounded by exclamation marks if it cannot be found
	 * in the resource bundle.
	 * @param key
	 * @return the localized message
	 */
	protected String getStringImpl(String key)
	{
		try
		{
			return m_bundle.getString(key);
		}
		catch (MissingResourceException e)
		{
			// Missing keys come back wrapped, for example key HOST yields !HOST!, so gaps are
			// visible in output rather than failing.
			return '!' + key + '!';
		}
	}

	/**
	 * Return the localized version for the given key of the class.
	 * Might return the key surrounded by exclamation marks if it cannot be found
	 * in the resource bundle.
	 * @param key
	 * @return the localized message
	 */
	public static String getString(String key)
	{
		return INSTANCE.getStringImpl(key);
	}

	/**
	 * Get the string from the messages for the given key. A missing key will result in !key! being displayed
	 * @param key The key
	 * @return The message for that key or !key! if no message found
	 */
	public static String get(String key)
	{
		return getString(key);
	}

	/**
	 * Formats this message with the given arguments
	 * @param key
	 * @param arguments
	 * @return whatever MessageFormat.format would return
	 */
	protected String formatImpl(String key, Object ... arguments)
	{
		try
		{
			final String message = m_bundle.getString(key);
			// MessageFormat treats single quotes and braces in the message as syntax, so catalog
			// text must escape them.
			return MessageFormat.format(message, arguments);
		}
		catch (MissingResourceException e)
		{
			return '!' + key + '!';
		}
	}

	/**
	 * Formats this message with the given arguments
	 * @param key
	 * @param arguments
	 * @return whatever MessageFormat.format would return
	 */
	public static String format(String key, Object ... arguments)
	{
		return INSTANCE.formatImpl(key, arguments);
	}

	/**
	 * Return an {@link Integer} of this key. If the message is a single letter will 
	 * return that character. Otherwise will parse {@link #getString(String)}
	 * @param key
	 * @return meant to be an integer
	 * @throws {@link IllegalArgumentException} is number is not specified
	 */
	public final Integer getIntegerImpl(String key)
	{
		// A missing key yields !key!, which is longer than one character and makes Integer.valueOf
		// throw NumberFormatException.
		final String s = getStringImpl(key);
		// if single letter return that as the integer value
		if (s.length() == 1 && Character.isLetter(s.charAt(0)))
			return new Integer(s.charAt(0));
		return Integer.valueOf(s);
	}

	/**
	 * Return an {@link Integer} of this key. If the message is a single letter will 
	 * return that character. Otherwise will parse {@link #getString(String)}
	 * @param key
	 * @return meant to be an integer
	 * @throws {@link IllegalArgumentException} is number is not specified
	 */
	public static Integer getInteger(String key)
	{
		return INSTANCE.getIntegerImpl(key);
	}

	public static ResourceBundle getBundle(Locale locale)
	{
		// Loads a fresh bundle for the given locale, falling back to the default locale when null,
		// independent of the cached instance bundle.
		return ResourceBundle.getBundle(BUNDLE_NAME, (locale==null)?Locale.getDefault():locale, SDWInstallMessages.class.getClassLoader());
	}

	public static ResourceBundle getBundle()
	{
		// Returns the bundle fixed at class load, not one for the current default locale.
		return INSTANCE.m_bundle;
	}
}
