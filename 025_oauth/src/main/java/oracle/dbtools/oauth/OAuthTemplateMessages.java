/*
 * Looks up translatable OAuth text in a resource bundle loaded once, for the default locale, when
 * the class initialises. Static methods delegate to a single private instance: getString returns
 * raw text, format fills MessageFormat placeholders, and getInteger reads a value as a number. A
 * missing key never throws from getString or format; it comes back as the key wrapped in
 * exclamation marks, e.g. "OAuthError.3" gives "!OAuthError.3!". The from methods instead build
 * TranslatableMessage objects that carry this class and a key, leaving lookup to that type.
 */
package oracle.dbtools.oauth;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.dbtools.common.TranslatableMessage;

/**
 * Translatable messages
 *
 */
public class OAuthTemplateMessages {
    public static final String OAuthError_0 = "OAuthError.0";
    public static final String OAuthError_1 = "OAuthError.1";
    public static final String OAuthError_2 = "OAuthError.2";
    public static final String OAuthError_3 = "OAuthError.3";
    public static final String OAuthError_4 = "OAuthError.4";
    public static final String OAuthError_5 = "OAuthError.5";
    public static final String OAuthError_6 = "OAuthError.6";
    public static final String OAuthError_7 = "OAuthError.7";
    public static final String OAuthError_8 = "OAuthError.8";
    public static final String OAuthError_9 = "OAuthError.9";
    public static final String OAuthAuthorization_0 = "OAuthAuthorization.0";

    private static final String BUNDLE_NAME = "oracle.dbtools.oauth.OAuthTemplateMessages";
    private static final OAuthTemplateMessages INSTANCE = new OAuthTemplateMessages();
    /**
     * Fixed at first use of the class with the JVM default locale, so later locale changes do not
     * affect getString, format or getInteger.
     */
    private final ResourceBundle m_bundle = ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault(), OAuthTemplateMessages.class.getClassLoader());
    
    private OAuthTemplateMessages() {}
    
        
    public static TranslatableMessage from(String messageId) {
        return from(messageId, new Object[0]);
    }
    
        
    public static TranslatableMessage from(String messageId, Object... arguments) {
        // Passes an empty description; the message is resolved later through this class and the
        // key.
        return new TranslatableMessage(OAuthTemplateMessages.class, messageId, /*description*/"", arguments);
    }
    
    protected String getStringImpl(String key) {
        try {
            return m_bundle.getString(key);
        } catch (MissingResourceException e) {
            // Returns a visible marker instead of failing, so a missing translation shows up in
            // output rather than as an exception.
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
            // Placeholders are filled by MessageFormat, e.g. pattern "Bad {0}" with argument
            // "scope" gives "Bad scope".
            return MessageFormat.format(m_bundle.getString(key), arguments);
        } catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }
    
    public static String format(String key, Object... arguments) {
        return INSTANCE.formatImpl(key, arguments);
    }
    
    public final Integer getIntegerImpl(String key){
        String value = getStringImpl(key);
        // A single letter yields its character code, e.g. "A" gives 65; anything else must parse
        // as a decimal integer or Integer.valueOf throws NumberFormatException, which includes the
        // "!key!" marker for a missing key.
        if(value.length()==1 && Character.isLetter(value.charAt(0))){
            return (int)value.charAt(0);
        }
        return Integer.valueOf(value);
    }
    
    public static Integer getInteger(String key){
        return (Integer)INSTANCE.getIntegerImpl(key);
    }
     
	    
    public static ResourceBundle getBundle(Locale locale) {
        // Loads a fresh bundle for the given locale, falling back to the default locale when
        // locale is null.
        return ResourceBundle.getBundle(BUNDLE_NAME, locale == null ? Locale.getDefault() : locale, OAuthTemplateMessages.class.getClassLoader());
    }
    
    public static ResourceBundle getBundle() {
        return INSTANCE.m_bundle;
    }
}
