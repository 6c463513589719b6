/*
 * Looks up localized message text by key in a resource bundle named after this class, formats it
 * with MessageFormat, or wraps a key as a TranslatableMessage. One private instance, built when
 * the class is initialized, holds the bundle used by the static getString, get, format and
 * getInteger calls. A key that is absent from the bundle never throws from the string lookups: it
 * comes back as the key wrapped in exclamation marks, so a missing entry stays visible in the
 * output.
 */
package oracle.dbtools.common;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class CommonMessages
{
    /**
     * Each public constant is a key into the bundle; callers pass it to getString, format,
     * getInteger or from rather than typing the key text themselves.
     */
    public static final String RelatedResourceNotAuthorizedOrNotFound = "RelatedResourceNotAuthorizedOrNotFound";

    public static final String Conflict = "Conflict";

    public static final String CannotParseRequest = "CannotParseRequest";

    public static final String Closeables_0 = "Closeables.0";

    public static final String IncorrectState = "IncorrectState";

    public static final String Provider_14 = "Provider.14";

    public static final String Provider_13 = "Provider.13";

    public static final String Provider_12 = "Provider.12";

    public static final String Provider_11 = "Provider.11";

    public static final String Provider_10 = "Provider.10";

    public static final String NotAvailableException_1 = "NotAvailableException.1";

    public static final String ConfigDir_0 = "ConfigDir.0";

    public static final String NotAuthorizedOrResourceAlreadyExists = "NotAuthorizedOrResourceAlreadyExists";

    public static final String InvalidParameter = "InvalidParameter";

    public static final String NotAuthorizedOrNotFound = "NotAuthorizedOrNotFound";

    public static final String TooManyRequests = "TooManyRequests";

    public static final String MethodNotAllowed = "MethodNotAllowed";

    public static final String SeOutOfCapacity = "SeOutOfCapacity";

    public static final String NotImplemented = "NotImplemented";

    public static final String InternalError = "InternalError";

    public static final String URIs_1 = "URIs.1";

    public static final String ServiceLocator_7 = "ServiceLocator.7";

    public static final String ServiceLocator_0 = "ServiceLocator.0";

    public static final String URIs_0 = "URIs.0";

    public static final String UnprocessableEntity = "UnprocessableEntity";

    public static final String ServiceLocator_6 = "ServiceLocator.6";

    public static final String ServiceLocator_5 = "ServiceLocator.5";

    public static final String ServiceLocator_4 = "ServiceLocator.4";

    public static final String ServiceLocator_2 = "ServiceLocator.2";

    public static final String ServiceUnavailable = "ServiceUnavailable";

    public static final String Provider_8 = "Provider.8";

    public static final String Provider_7 = "Provider.7";

    public static final String LimitExceeded = "LimitExceeded";

    public static final String Provider_4 = "Provider.4";

    public static final String QuotaExceeded = "QuotaExceeded";

    public static final String NotAuthenticated = "NotAuthenticated";

    public static final String MissingParameter = "MissingParameter";

    public static final String InvalidatedRetryToken = "InvalidatedRetryToken";

    public static final String FormFields_0 = "FormFields.0";

    public static final String CryptoMessage_2 = "CryptoMessage.2";

    public static final String CryptoMessage_1 = "CryptoMessage.1";

    public static final String CryptoMessage_0 = "CryptoMessage.0";

    public static final String NoEtagMatch = "NoEtagMatch";

    public static final String Projects_1 = "Projects.1";

    public static final String Projects_0 = "Projects.0";

    private static final String BUNDLE_NAME = "oracle.dbtools.common.CommonMessages";

    /**
     * Created during class initialization, so the bundle is loaded once with the default locale in
     * effect at that moment; later changes to the default locale do not reach getString, format or
     * getInteger.
     */
    private static final CommonMessages INSTANCE = new CommonMessages();
    
    private final ResourceBundle m_bundle;

    private CommonMessages()
    {
        super();
        // Using this class's own loader finds the properties file on the same class path as the
        // class, whatever the caller's context loader is.
        m_bundle = ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault(), CommonMessages.class.getClassLoader());
    }

    static public TranslatableMessage from( String key)
    {
        return from(key, new Object[0]);
    }

    /**
     * Builds a message object from the key and parameters without reading the bundle here, so a
     * missing key is not detected by this method.
     */
    static public TranslatableMessage from( String messageId, Object... parameters)
    {
        return new TranslatableMessage(CommonMessages.class, messageId, "", parameters);
    }

    protected String getStringImpl( String key)
    {
        try {
            return m_bundle.getString(key);
        } catch( MissingResourceException ignored) {
            // Ignored
            return '!' + key + '!';
        }
    }

    static public String getString( String key)
    {
        return INSTANCE.getStringImpl(key);
    }
    
    static public String get( String key)
    {
        return getString(key);
    }

    protected String formatImpl( String key, Object... arguments)
    {
        try {
            String msgPattern = m_bundle.getString(key);
            // Placeholders such as {0} are filled from the arguments in order; a placeholder with
            // no matching argument is left in the text as written.
            return MessageFormat.format(msgPattern, arguments);
        } catch( MissingResourceException ignored) {
            // Ignored
            return '!' + key + '!';
        }
    }

    static public String format( String key, Object... arguments)
    {
        return INSTANCE.formatImpl(key, arguments);
    }
    
    final public Integer getIntegerImpl( String key)
    {
        String intString = getStringImpl(key);
        // A value that is a single letter is returned as its character code, for example "A" gives
        // 65; anything else is parsed as a decimal integer, so non-numeric text, including the
        // "!key!" form for a missing key, throws NumberFormatException.
        if (intString.length() == 1 && Character.isLetter(intString.charAt(0))){
            return new Integer((int)intString.charAt(0));
        }
        return Integer.valueOf(intString);
    }
    
    static public Integer getInteger( String key)
    {
        return INSTANCE.getIntegerImpl(key);
    }
    
    static public ResourceBundle getBundle( Locale locale)
    {
        // A null locale falls back to the default locale; every call goes through
        // ResourceBundle.getBundle rather than reusing the instance field.
        return ResourceBundle.getBundle(BUNDLE_NAME, locale != null ? locale : Locale.getDefault(),
            CommonMessages.class.getClassLoader());
    }
    
    static public ResourceBundle getBundle()
    {
        // Return field instead of overloaded getBundle( null)
        return INSTANCE.m_bundle;
    }
}
