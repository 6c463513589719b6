package oracle.dbtools.standalone;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.dbtools.common.TranslatableMessage;

/**
 * Localized String resources for <tt>oracle.dbtools.standalone</tt>
 */
public class StandaloneMessages
{
    /**
     * Each constant equals its own name and is used as a key into the StandaloneMessages bundle,
     * so changing a value also means changing the bundle entry.
     */
    public static final String ERR_INVALID_VALUE = "ERR_INVALID_VALUE";
    public static final String OPTION_SELF_SIGNED_CERT = "OPTION_SELF_SIGNED_CERT";
    public static final String NEEDCONSOLE = "NEEDCONSOLE";
    public static final String APEX_IMAGES = "APEX_IMAGES";
    public static final String PASSWORDDONOTMATCH = "PASSWORDDONOTMATCH";
    public static final String PASSWORDCONFIRM = "PASSWORDCONFIRM";
    public static final String ERR_HOST_UNKNOWN = "ERR_HOST_UNKNOWN";
    public static final String PROMPT_STANDALONE_MODE = "PROMPT_STANDALONE_MODE";
    public static final String ACCESS_LOG = "ACCESS_LOG";
    public static final String PROMPT_SSL_CERT = "PROMPT_SSL_CERT";
    public static final String ERR_REQUIRED_VALUE = "ERR_REQUIRED_VALUE";
    public static final String ERR_READING_CERTIFICATE = "ERR_READING_CERTIFICATE";
    public static final String ERR_HOST_PORT_IN_USE = "ERR_HOST_PORT_IN_USE";
    public static final String PROMPT_APEX_IMAGES = "PROMPT_APEX_IMAGES";
    public static final String ERR_READING_PRIVATE_KEY = "ERR_READING_PRIVATE_KEY";
    public static final String ERR_PORT_NUMBER = "ERR_PORT_NUMBER";
    public static final String IMAGES_CONTEXT_PATH = "IMAGES_CONTEXT_PATH";
    public static final String PASSWORDMAKEUP = "PASSWORDMAKEUP";
    public static final String PROMPT_DOC_ROOT = "PROMPT_DOC_ROOT";
    public static final String HTTPS_PORT = "HTTPS_PORT";
    public static final String ERR_PORT_IN_USE = "ERR_PORT_IN_USE";
    public static final String ERR_GENERATING_SELF_SIGNED_CERTIFICATE = "ERR_GENERATING_SELF_SIGNED_CERTIFICATE";
    public static final String ERR_COULD_NOT_START = "ERR_COULD_NOT_START";
    public static final String SSL_CERT_PATH = "SSL_CERT_PATH";
    public static final String STANDALONE = "STANDALONE";
    public static final String PROMPT_SCHEME_TYPE = "PROMPT_SCHEME_TYPE";
    public static final String OPTION_EXIT = "OPTION_EXIT";
    public static final String OPTION_HTTPS = "OPTION_HTTPS";
    public static final String SSL_HOSTNAME = "SSL_HOSTNAME";
    public static final String ERR_CREATING_INMEM_JKS = "ERR_CREATING_INMEM_JKS";
    public static final String PROMPT_HTTPS_PORT = "PROMPT_HTTPS_PORT";
    public static final String ERR_BAD_JETTY_CONFIG = "ERR_BAD_JETTY_CONFIG";
    public static final String ERR_ENCRYPTED_KEY = "ERR_ENCRYPTED_KEY";
    public static final String ERR_INVALID_KEY = "ERR_INVALID_KEY";
    public static final String OPTION_HTTP = "OPTION_HTTP";
    public static final String SECURE_PORT = "SECURE_PORT";
    public static final String STOP_TIMEOUT = "STOP_TIMEOUT";
    public static final String IP_ADDRESSES = "IP_ADDRESSES";
    public static final String CONTEXT_PATH = "CONTEXT_PATH";
    public static final String PARAMETERFILE = "PARAMETERFILE";
    public static final String OPTION_START_STANDALONE = "OPTION_START_STANDALONE";
    public static final String HTTP_PORT = "HTTP_PORT";
    public static final String ROLES = "ROLES";
    public static final String PROMPT_CERTIFICATE_TYPE = "PROMPT_CERTIFICATE_TYPE";
    public static final String PROMPT_PROTOCOL = "PROMPT_PROTOCOL";
    public static final String PROMPT_SSL_HOST = "PROMPT_SSL_HOST";
    public static final String MODIFYUSER = "MODIFYUSER";
    public static final String CREATEDUSER = "CREATEDUSER";
    public static final String ERR_MULTI_PORTS = "ERR_MULTI_PORTS";
    public static final String OPTION_MY_SSL_CERT = "OPTION_MY_SSL_CERT";
    public static final String USER = "USER";
    public static final String PROMPT_SSL_CERT_TYPE = "PROMPT_SSL_CERT_TYPE";
    public static final String PROMPT_HTTP_PORT = "PROMPT_HTTP_PORT";
    public static final String SSL_CERT_KEY_PATH = "SSL_CERT_KEY_PATH";
    public static final String DOC_ROOT = "DOC_ROOT";
    public static final String PROMPT_SSL_CERT_KEY = "PROMPT_SSL_CERT_KEY";
    public static final String BIND_HOSTS = "BIND_HOSTS";
    public static final String ENTERPASSWORD = "ENTERPASSWORD";
    public static final String ENTERUSERNAME = "ENTERUSERNAME";
    public static final String PARAMETERFILE_2 = "PARAMETERFILE_2";
    
    /**
     * Only the single INSTANCE is ever built, during class initialization, so its bundle stays
     * fixed to the default locale in effect at that moment.
     */
    private StandaloneMessages()
    {
        // If no bundle named BUNDLE_NAME can be found, getBundle throws MissingResourceException
        // here, which fails class initialization and makes every static method unusable.
        m_bundle = ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault(), StandaloneMessages.class.getClassLoader());
    }
    
    /**
     * Get the {@link TranslatableMessage} for <tt>messageId</tt>.
     * @param messageId the message id use in bundle key
     * @return the message, guaranteed to be translatable/capable of being translated.
     * @see #from(String, Object...)
     */ 
    public static TranslatableMessage from(final String messageId)
    {
        // Passes an empty argument array so both overloads build the message the same way.
        return from(messageId, new Object[]{});
    }
    
    /**
     * Obtain a localized {@link TranslatableMessage} with <tt>messageId</tt> from the bundle resources
     * @param messageId the message id use in bundle key
     * @param arguments the arguments to use in {@link MessageFormat#format(Object)}
     * @return the message, guaranteed to be translatable/capable of being translated.
     * @see #from(String)
     */
    public static TranslatableMessage from(final String messageId, final Object... arguments)
    {
        return new TranslatableMessage(StandaloneMessages.class, messageId, "", arguments);
    }

    /**
     * Return a string from bundle with no substitution
     * @param  key the message id use in bundle key
     * @return the resulting localized string
     * @see #getString(String)
     */
    protected String getStringImpl(final String key)
    {
        try
        {
            return m_bundle.getString(key);
        }
        catch (MissingResourceException e)
        {
            // A missing key yields a visible marker instead of an exception, e.g. key "FOO" gives
            // "!FOO!". A null key is not caught here, because ResourceBundle.getString throws
            // NullPointerException for it.
            return '!' + key + '!';
        }
    }
    
    /**
     * Return a string from bundle with no substitution
     * @param  key the message id use in bundle key
     * @return the resulting localized string
     * @see #getStringImpl(String)
     */
    public static String getString(final String key)
    {
        return INSTANCE.getStringImpl(key);
    }
    
    /**
     * Return a string from bundle with no substitution, synonym for {@link #getString(String)}
     * @param  key the message id use in bundle key
     * @return the resulting localized string
     * @see #getString(String)
     */
    public static String get(final String key)
    {
        return getString(key);
    }
    
    /**
     * Return a formatted message
     * @param  key the message id use in bundle key
     * @param  arguments the arguments to use in {@link MessageFormat#format(Object)}
     * @return the resulting localized string
     * @see #format(String, Object...)
     */
    protected String formatImpl(final String key, final Object... arguments)
    {
        try
        {
            // Unlike getStringImpl, the text goes through MessageFormat, so "{0}" placeholders are
            // replaced and single quotes act as escapes. A malformed pattern throws
            // IllegalArgumentException, which is not caught.
            return MessageFormat.format(m_bundle.getString(key), arguments);
        }
        catch (MissingResourceException e)
        {
            // Same "!key!" marker as getStringImpl; the arguments do not appear in it.
            return '!' + key + '!';
        }
    }

    /**
     * Return a formatted message
     * @param  key the message id use in bundle key
     * @param  arguments the arguments to use in {@link MessageFormat#format(Object)}
     * @return the resulting localized string
     * @see #formatImpl(String, Object...)
     */
    public static String format(final String key, final Object... arguments)
    {
        return INSTANCE.formatImpl(key, arguments);
    }
    
    /**
     * Obtain the bundle value from {@link #getStringImpl(String)} and
     * return either the integer value of the first character (if it is a single letter) or
     * its integer value.
     * @param  key the message id use in bundle key
     * @return the {@link Integer} value
     * @see #getInteger(String)
     */
    public final Integer getIntegerImpl(final String key)
    {
        String readKey = getStringImpl(key);
        // A one-character letter is returned as its char code, e.g. "A" gives 65. A single digit
        // such as "7" is not a letter and is parsed as 7.
        if((readKey.length() == 1) && Character.isLetter(readKey.charAt(0)))
        {
            return new Integer(readKey.charAt(0));
        }
        // Anything else must be a decimal integer. An empty value, or the "!key!" marker for a
        // missing key, throws NumberFormatException.
        return Integer.valueOf(readKey);
    }

    /**
     * Convert either String or single char to an integer
     * @param key the message id use in bundle key
     * @return the {@link Integer} value
     * @see #getIntegerImpl(String)
     */
    public static Integer getInteger(final String key)
    {
        return INSTANCE.getIntegerImpl(key);
    }
    
    /**
     * Obtain a localized bundle
     * @param locale the locale, or null for the default locale
     * @return the bundle for <tt>locale</tt>
     */
    public static ResourceBundle getBundle(final Locale locale)
    {
        // Loads the bundle afresh on each call instead of returning the cached one. Null means the
        // default locale at the time of this call, not at class initialization.
        return ResourceBundle.getBundle(BUNDLE_NAME, locale == null ? Locale.getDefault() : locale, StandaloneMessages.class.getClassLoader());
    }
    
    /**
     * Obtain the backing bundle
     * @return the bundle for the default locale
     * @see #getBundle(Locale)
     */
    public static ResourceBundle getBundle()
    {
        // This is the bundle loaded once during class initialization, whatever the default locale
        // has become since.
        return INSTANCE.m_bundle;
    }

    /** the bundle for this class */
    private final ResourceBundle m_bundle;
    /** The bundle name key (includes package name) */
    private static final String BUNDLE_NAME = "oracle.dbtools.standalone.StandaloneMessages";
    /** singleton instance */
    private static final StandaloneMessages INSTANCE = new StandaloneMessages();
}
