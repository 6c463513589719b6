/*
 * Resolves message keys to text through one resource bundle, loaded once during class
 * initialization for the locale that is the default at that moment. The static methods delegate to
 * a private singleton whose bundle serves plain lookup, MessageFormat substitution and integer
 * parsing. A missing key comes back as the key wrapped in '!' rather than as an exception. The
 * from methods do no lookup at all; they pack a key and its arguments into a TranslatableMessage
 * that names this class. The string constants are the keys that callers pass to these methods.
 */
package oracle.dbtools.cmdline;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.dbtools.common.TranslatableMessage;

/**
 * A class to handle message translations. Messages are looked up in the
 * "oracle.dbtools.cmdline.CommandMessages" resource bundle for the default locale.
 */
public class CommandMessages {
    /**
     * Each constant's value is spelled exactly like its name, and that value is the key searched
     * in the bundle, so the value and the properties key must stay identical, letter for letter.
     */
    public static final String ARRAY_ARGUMENT_NOT_LAST = "ARRAY_ARGUMENT_NOT_LAST"; //$NON-NLS-1$
    public static final String COMMAND_LINE_MISSING_ARGUMENT = "COMMAND_LINE_MISSING_ARGUMENT"; //$NON-NLS-1$
    public static final String PARAMETERFILE_2 = "PARAMETERFILE_2"; //$NON-NLS-1$
    public static final String INSTRUCTIONSTANDALONE = "INSTRUCTIONSTANDALONE"; //$NON-NLS-1$
    public static final String GLOBAL_OPTIONS = "GLOBAL_OPTIONS"; //$NON-NLS-1$
    public static final String HTTP_WALLET_HOST = "HTTP_WALLET_HOST"; //$NON-NLS-1$
    public static final String PROMPT_NOT_CONFIGURED = "PROMPT_NOT_CONFIGURED"; //$NON-NLS-1$
    public static final String ERR_NO_CONSOLE = "ERR_NO_CONSOLE"; //$NON-NLS-1$
    public static final String HTTP_WALLET_PASSWORD = "HTTP_WALLET_PASSWORD"; //$NON-NLS-1$
    public static final String ARGUMENTS = "ARGUMENTS"; //$NON-NLS-1$
    public static final String UPDATE_PLUGIN_DESCRIPTION = "UPDATE_PLUGIN_DESCRIPTION"; //$NON-NLS-1$
    public static final String ERR_INVALID_VALUE = "ERR_INVALID_VALUE"; //$NON-NLS-1$
    public static final String HTTP_WALLET_PASSWORD_MAKEUP = "HTTP_WALLET_PASSWORD_MAKEUP"; //$NON-NLS-1$
    public static final String CONFIGDIR_DESCRIPTION = "CONFIGDIR_DESCRIPTION"; //$NON-NLS-1$
    public static final String PRODUCT_ENTRYPOINT_DESCRPTION = "PRODUCT_ENTRYPOINT_DESCRPTION"; //$NON-NLS-1$
    public static final String INSTALL_TYPE = "INSTALL_TYPE"; //$NON-NLS-1$
    public static final String UPDATE_PLUGIN_NO_JARS = "UPDATE_PLUGIN_NO_JARS"; //$NON-NLS-1$
    public static final String MISSING_ARGUMENT_VALUE = "MISSING_ARGUMENT_VALUE"; //$NON-NLS-1$
    public static final String HELP_COMMAND = "HELP_COMMAND"; //$NON-NLS-1$
    public static final String OAM_CONFIGURED = "OAM_CONFIGURED"; //$NON-NLS-1$
    public static final String WALLET_OPTION = "WALLET_OPTION"; //$NON-NLS-1$
    public static final String VERSIONNUM_ERROR = "VERSIONNUM_ERROR"; //$NON-NLS-1$
    public static final String HTTP_WALLET_OAUTH_TOKEN_REQUEST_FORMAT = "HTTP_WALLET_OAUTH_TOKEN_REQUEST_FORMAT"; //$NON-NLS-1$
    public static final String ERR_PARAM_MISSING = "ERR_PARAM_MISSING"; //$NON-NLS-1$
    public static final String INSTALL_LOGDIR = "INSTALL_LOGDIR"; //$NON-NLS-1$
    public static final String PROMPT_START_STANDALONE = "PROMPT_START_STANDALONE"; //$NON-NLS-1$
    public static final String MISSING_OPTION_VALUE = "MISSING_OPTION_VALUE"; //$NON-NLS-1$
    public static final String HTTP_WALLET_OAUTH_PASSWORD_CONFIRM = "HTTP_WALLET_OAUTH_PASSWORD_CONFIRM"; //$NON-NLS-1$
    public static final String PRESERVEPARAMFILE_OPTION = "PRESERVEPARAMFILE_OPTION"; //$NON-NLS-1$
    public static final String DEBUG_OPTION = "DEBUG_OPTION"; //$NON-NLS-1$
    public static final String MKSTORE = "MKSTORE"; //$NON-NLS-1$
    public static final String COMMANDS = "COMMANDS"; //$NON-NLS-1$
    public static final String UPDATE_PLUGIN_JAR_NOT_FOUND = "UPDATE_PLUGIN_JAR_NOT_FOUND"; //$NON-NLS-1$
    public static final String ERR_PARAM_INVALID_VALUE = "ERR_PARAM_INVALID_VALUE"; //$NON-NLS-1$
    public static final String CONSOLE_PASSWORD_DOES_NOT_MATCH = "CONSOLE_PASSWORD_DOES_NOT_MATCH"; //$NON-NLS-1$
    public static final String OAM_CONFIG = "OAM_CONFIG"; //$NON-NLS-1$
    public static final String ORAPKI = "ORAPKI"; //$NON-NLS-1$
    public static final String ERR_MISSING_PARAM = "ERR_MISSING_PARAM"; //$NON-NLS-1$
    public static final String SETCONFIGDIR = "SETCONFIGDIR"; //$NON-NLS-1$
    public static final String OPTION_NUMBER = "OPTION_NUMBER"; //$NON-NLS-1$
    public static final String HTTP_WALLET_FOLDER = "HTTP_WALLET_FOLDER"; //$NON-NLS-1$
    public static final String CONFIGDIRNOTFOUND = "CONFIGDIRNOTFOUND"; //$NON-NLS-1$
    public static final String HTTP_WALLET_TOKEN_ENDPOINT = "HTTP_WALLET_TOKEN_ENDPOINT"; //$NON-NLS-1$
    public static final String COMMAND_LINE_UKNOWN_COMMAND = "COMMAND_LINE_UKNOWN_COMMAND"; //$NON-NLS-1$
    public static final String INVALIDCOMMAND = "INVALIDCOMMAND"; //$NON-NLS-1$
    public static final String NOCONFIGDIR = "NOCONFIGDIR"; //$NON-NLS-1$
    public static final String HTTP_WALLET_USER = "HTTP_WALLET_USER"; //$NON-NLS-1$
    public static final String ERR_FILE_NOT_FOUND = "ERR_FILE_NOT_FOUND"; //$NON-NLS-1$
    public static final String INSTRUCTIONSCOMMANDS = "INSTRUCTIONSCOMMANDS"; //$NON-NLS-1$
    public static final String ECHO = "ECHO"; //$NON-NLS-1$
    public static final String HTTP_WALLET_PASSWORDS_DO_NOT_MATCH = "HTTP_WALLET_PASSWORDS_DO_NOT_MATCH"; //$NON-NLS-1$
    public static final String WEBXMLNOTFOUND = "WEBXMLNOTFOUND"; //$NON-NLS-1$
    public static final String VERSION = "VERSION"; //$NON-NLS-1$
    public static final String MODIFYCONFIGDIR = "MODIFYCONFIGDIR"; //$NON-NLS-1$
    public static final String UPDATE_PLUGIN_JAR_UPDATED = "UPDATE_PLUGIN_JAR_UPDATED"; //$NON-NLS-1$
    public static final String GETCONFIGDIR = "GETCONFIGDIR"; //$NON-NLS-1$
    public static final String VERSION_OPTION = "VERSION_OPTION"; //$NON-NLS-1$
    public static final String CONSOLE_CONFIRM_PASSWORD = "CONSOLE_CONFIRM_PASSWORD"; //$NON-NLS-1$
    public static final String COMMAND_LINE_MISSING_OPTION_ARGUMENT = "COMMAND_LINE_MISSING_OPTION_ARGUMENT"; //$NON-NLS-1$
    public static final String DEFAULT_CMD_DESCRIPTION = "DEFAULT_CMD_DESCRIPTION"; //$NON-NLS-1$
    public static final String PROMPT_CONFIG_DIR = "PROMPT_CONFIG_DIR"; //$NON-NLS-1$
    public static final String COMMAND_LINE_UKNOWN_OPTION = "COMMAND_LINE_UKNOWN_OPTION"; //$NON-NLS-1$
    public static final String HTTP_WALLET_ENTER_BASIC_PASSWORD = "HTTP_WALLET_ENTER_BASIC_PASSWORD"; //$NON-NLS-1$
    public static final String COMMAND_LINE_COMMAND_HELP = "COMMAND_LINE_COMMAND_HELP"; //$NON-NLS-1$
    public static final String CONFIG_OPTION = "CONFIG_OPTION"; //$NON-NLS-1$
    public static final String RECORD_OPTION = "RECORD_OPTION"; //$NON-NLS-1$
    public static final String SECRETS_OPTION = "SECRETS_OPTION"; //$NON-NLS-1$
    public static final String OPTION_INVALID = "OPTION_INVALID"; //$NON-NLS-1$
    public static final String COMMANDLIST = "COMMANDLIST"; //$NON-NLS-1$
    public static final String CONSOLE_PASSWORD_EMPTY = "CONSOLE_PASSWORD_EMPTY"; //$NON-NLS-1$
    public static final String VERBOSE_OPTION = "VERBOSE_OPTION"; //$NON-NLS-1$
    public static final String PARAMETERFILE = "PARAMETERFILE"; //$NON-NLS-1$
    public static final String UPDATE_PLUGIN_ARGUMENT_DESCRIPTION = "UPDATE_PLUGIN_ARGUMENT_DESCRIPTION"; //$NON-NLS-1$
    public static final String TIMING_OPTION = "TIMING_OPTION"; //$NON-NLS-1$
    public static final String COMMAND = "COMMAND"; //$NON-NLS-1$
    public static final String HELP_OPTION = "HELP_OPTION"; //$NON-NLS-1$
    public static final String HTTP_WALLET_BASIC_PASSWORD_CONFIRM = "HTTP_WALLET_BASIC_PASSWORD_CONFIRM"; //$NON-NLS-1$
    public static final String UNKNOWN_OPTION = "UNKNOWN_OPTION"; //$NON-NLS-1$
    public static final String OPTIONS = "OPTIONS"; //$NON-NLS-1$
    public static final String HTTP_WALLET = "HTTP_WALLET"; //$NON-NLS-1$
    public static final String COMMAND_LINE_SINGLE_HYPHEN_OPTION = "COMMAND_LINE_SINGLE_HYPHEN_OPTION"; //$NON-NLS-1$
    public static final String COMMAND_LINE_COMMAND_HELP_EXAMPLE = "COMMAND_LINE_COMMAND_HELP_EXAMPLE"; //$NON-NLS-1$
    public static final String HTTP_WALLET_ENTER_OAUTH_PASSWORD = "HTTP_WALLET_ENTER_OAUTH_PASSWORD"; //$NON-NLS-1$
    public static final String HELP = "HELP"; //$NON-NLS-1$
    public static final String SILENT_OPTION = "SILENT_OPTION"; //$NON-NLS-1$
    public static final String AUTOMATED_OPTION = "AUTOMATED_OPTION"; //$NON-NLS-1$
    
    /**
     * Built from the class's fully qualified name, so the bundle base name follows this class's
     * package and name; moving or renaming the class changes which bundle is loaded.
     */
    private static final String BUNDLE_NAME = CommandMessages.class.getName();
    
    /**
     * Must stay below BUNDLE_NAME: that field is set by a method call, not a compile-time
     * constant, so if this line came first the constructor would see null. If the bundle cannot be
     * found, getBundle throws during static initialization, and the class then fails to load.
     */
    private static final CommandMessages INSTANCE = new CommandMessages();
    /**
     * Fixed at construction; a later change to Locale.getDefault() does not change which
     * translations this field returns.
     */
    private final ResourceBundle m_bundle;
    
    /**
     * Private, so INSTANCE is the only object and every static lookup shares its bundle.
     */
    private CommandMessages() {
        // Initialize the resource bundle
        m_bundle = ResourceBundle.getBundle (BUNDLE_NAME, Locale.getDefault(), CommandMessages.class.getClassLoader());
    }
    
    public static TranslatableMessage from(String messageId) {
        // Passes an explicit empty argument array, which has the same effect as calling the
        // varargs overload with no arguments.
        return from(messageId, new Object[0]);
    }
    
    public static TranslatableMessage from(String messageId, Object... arguments) {
        // Only records the class, key and arguments, so an unknown key is not noticed here but
        // only when the message is later turned into text.
        return new TranslatableMessage(CommandMessages.class, messageId, "", arguments);
    }

    /**
     * Shared by getString and getIntegerImpl; a null key is not caught here, because
     * ResourceBundle.getString throws NullPointerException for it.
     */
    protected String getStringImpl (String key) {
        String message;
        try {
            message = m_bundle.getString (key);
        } catch (MissingResourceException e) {
            // use the key, marked with '!', as the message
            message = '!' + key + '!';
        }
        return message;
    }

    public static String getString (String key) {
        return INSTANCE.getStringImpl (key);
    }

    /**
     * Same result as getString; both names resolve through getStringImpl.
     */
    public static String get (String key) {
        return getString(key);
    }
    
    /**
     * The bundle text is a MessageFormat pattern: with the text "File {0} not found" and the
     * argument "a.txt", the result is "File a.txt not found". Single quotes in the text must be
     * doubled to appear. A malformed pattern throws IllegalArgumentException, which this method
     * does not catch.
     */
    protected String formatImpl (String key, Object... arguments) {
        try {
            String str = m_bundle.getString (key);
            return MessageFormat.format (str, arguments);
        } catch (MissingResourceException e) {
            // return the key, marked with '!', if the message could not be found
            return '!' + key + '!';
        }
    }

    public static String format (String key, Object... arguments) {
        return INSTANCE.formatImpl (key, arguments);
    }

    /*
     * A value of a single letter is returned as that character's code;
     * any other value is parsed as a decimal integer.
     */
    public final Integer getIntegerImpl (String key) {
        // Goes through getStringImpl, so a missing key gives a string such as "!KEY!" that fails
        // Integer.valueOf with NumberFormatException; nothing here catches that.
        String s = getStringImpl(key);
        // Only one letter qualifies. A value of "A" returns 65, while "7" is not a letter and goes
        // to the decimal branch, giving 7.
        if (s.length()==1 && Character.isLetter(s.charAt(0))) {
            // The char is widened to its int code before boxing.
            return new Integer(s.charAt(0));
        } else {
            // Surrounding spaces or a '+' sign are rejected by Integer.valueOf; an empty value
            // also throws NumberFormatException.
            return Integer.valueOf(s);
        }
    }

    /**
     * Get an integer value from the resource bundle.
     */
    public static Integer getInteger (String key) {
        // Reads from the default-locale bundle held by INSTANCE, not from any bundle returned by
        // getBundle(Locale).
        return INSTANCE.getIntegerImpl (key);
    }

    public static ResourceBundle getBundle (Locale locale) {
        // A null locale falls back to the current default. Each call goes through
        // ResourceBundle.getBundle with this class's loader, and the bundle cached in INSTANCE is
        // left unchanged.
        return ResourceBundle.getBundle (BUNDLE_NAME, 
                        locale == null ? Locale.getDefault() : locale, CommandMessages.class.getClassLoader());
    }

    public static ResourceBundle getBundle() {
        // Returns the bundle loaded during class initialization, so it reflects the default locale
        // at that time, not the one in effect now.
        return INSTANCE.m_bundle;
    }
    
}
