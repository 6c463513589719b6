package oracle.dbtools.dbapi;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.dbtools.common.TranslatableMessage;

/**
 * Defines the messages used by the plugin.
 */

public class DBAPIMessages
{
    /**
     * Each value equals its name and is a key in the resource bundle, so renaming a value means
     * renaming the bundle entry too.
     */
    public static final String StateRequired = "StateRequired";
    public static final String DataPumpCredentialsParameterInvalid = "DataPumpCredentialsParameterInvalid";
    public static final String NoOracleHomesFound = "NoOracleHomesFound";
    public static final String NoDatabaseFound = "NoDatabaseFound";
    public static final String DescripFeatureDBAPI = "DescripFeatureDBAPI";
    public static final String FileNameConversionsInvalid = "FileNameConversionsInvalid";
    public static final String DataPumpExportWithCredentialsFileNameParameterRequired = "DataPumpExportWithCredentialsFileNameParameterRequired";
    public static final String DBCAGlobalDatabaseNameRequired = "DBCAGlobalDatabaseNameRequired";
    public static final String StorageRequired = "StorageRequired";
    public static final String DataPumpExportWithCredentialsFileNameInvalid = "DataPumpExportWithCredentialsFileNameInvalid";
    public static final String OptionRequired = "OptionRequired";
    public static final String DataPumpThreadsParameterInvalid = "DataPumpThreadsParameterInvalid";
    public static final String JobNotFound = "JobNotFound";
    public static final String OperationParameterRequired = "OperationParameterRequired";
    public static final String InvalidParameter = "InvalidParameter";
    public static final String DBCAInvalidCreateContainerDBParamaters = "DBCAInvalidCreateContainerDBParamaters";
    public static final String DBCAlreadyRunning = "DBCAlreadyRunning";
    public static final String InvalidParameterTooLongBytes = "InvalidParameterTooLongBytes";
    public static final String DBCASystemPasswordRequired = "DBCASystemPasswordRequired";
    public static final String MethodRequired = "MethodRequired";
    public static final String DataPumpJobInvalidDefinition = "DataPumpJobInvalidDefinition";
    public static final String InvalidParameterAlreadyExists = "InvalidParameterAlreadyExists";
    public static final String DBCATemplateNameRequired = "DBCATemplateNameRequired";
    public static final String CopyActionRequired = "CopyActionRequired";
    public static final String FileNameConversionsRequired = "FileNameConversionsRequired";
    public static final String MethodInvalid = "MethodInvalid";
    public static final String DBCAContainerConfigurationRequest = "DBCAContainerConfigurationRequest";
    public static final String OperatingSystemNotSupported = "OperatingSystemNotSupported";
    public static final String SchemaNameRequired = "SchemaNameRequired";
    public static final String SourceFileNameConversionsRequired = "SourceFileNameConversionsRequired";
    public static final String DataPumpJobModeParameterInvalid = "DataPumpJobModeParameterInvalid";
    public static final String MISSING_REQUIRED_PARAMETER = "MISSING_REQUIRED_PARAMETER";
    public static final String DBCAOperationParameterInvalid = "DBCAOperationParameterInvalid";
    public static final String DataPumpExportCouldNotGenerateFileName = "DataPumpExportCouldNotGenerateFileName";
    public static final String NoDBCAExecutable = "NoDBCAExecutable";
    public static final String XMLFilenameRequired = "XMLFilenameRequired";
    public static final String DataPumpDirectoryParameterInvalid = "DataPumpDirectoryParameterInvalid";
    public static final String AdminPasswordRequired = "AdminPasswordRequired";
    public static final String DBCASysDBAPasswordRequired = "DBCASysDBAPasswordRequired";
    public static final String PDBNameRequired = "PDBNameRequired";
    public static final String InvalidFormatException = "InvalidFormatException";
    public static final String INVALID_HEADER = "INVALID_HEADER";
    public static final String DBCASysDBAUserNameRequired = "DBCASysDBAUserNameRequired";
    public static final String InvalidStorage_TotalAndTempSizeRequired = "InvalidStorage_TotalAndTempSizeRequired";
    public static final String DataPumpImportFileNameParameterRequired = "DataPumpImportFileNameParameterRequired";
    public static final String EmptyPayload = "EmptyPayload";
    public static final String ERROR_PROCESSING_REQUEST = "ERROR_PROCESSING_REQUEST";
    public static final String DataPumpFilterParameterInvalid = "DataPumpFilterParameterInvalid";
    public static final String MISSING_REQUIRED_HEADER = "MISSING_REQUIRED_HEADER";
    public static final String DBCATemplatesDirectoryMissing = "DBCATemplatesDirectoryMissing";
    public static final String ClonePDBNameRequired = "ClonePDBNameRequired";
    public static final String OperationParameterInvalid = "OperationParameterInvalid";
    public static final String AdminUsernameRequired = "AdminUsernameRequired";

    // Factory methods

    /**
     * Returns a {@link TranslatableMessage} for the specified message id and arguments.
     *
     * @param messageId   The id of the message in the resource bundle
     * @param arguments   The values to substitute into the message, for example a message
     *                    <code>Foo {0}</code> with the argument 1 results in the String "Foo 1".
     *
     * @return a TranslatableMessage for the specified message id. Note that arguments are stored in the TranslatableMessage.
     */
    public static TranslatableMessage from(String messageId, Object... arguments)
    {
        // The default text is empty. The arguments are kept in the message, and formatting happens
        // later.
        return new TranslatableMessage(DBAPIMessages.class, messageId, "", arguments);
    }

    /**
     * Returns a {@link TranslatableMessage} for the specified message id.
     *
     * @param messageId  id of message
     * @return a TranslatableMessage for the specified message id.
     */
    public static TranslatableMessage from(String messageId)
    {
        // Passing an explicit empty array selects the varargs overload. A bare from(messageId)
        // here would call this method again and recurse forever.
        return from(messageId, new Object[0]);
    }

    // Instance implementation

    // ResourceBundle name
    private static final String BUNDLE_NAME = DBAPIMessages.class.getName();
    // Bundle for the default locale
    private final ResourceBundle m_bundle = ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault(),
        DBAPIMessages.class.getClassLoader());


    // Hide Constructor to prevent external instance
    private DBAPIMessages()
    {
    }

    /**
     * Returns the message corresponding to the message id
     *
     * @param key  The message key.
     *
     * @return Returns the message corresponding to the message id or the key enclosed in '!' if not found.
     */
    protected String getStringImpl(String key)
    {
        try
        {
            // A missing key makes getString throw MissingResourceException, which is handled
            // below.
            return m_bundle.getString(key);

        } catch (MissingResourceException e)
        {
            // A missing key is shown as "!Foo!" for key "Foo" instead of failing the caller.
            return '!' + key + '!';
        }
    }

    /**
     * Returns the message corresponding to the message id
     *
     * @param key  The message key.
     *
     * @return Returns the message corresponding to the message id or the key enclosed in '!' if not found.
     */
    public static String getString(String key)
    {
        // All static accessors delegate to the single instance and its default-locale bundle.
        return INSTANCE.getStringImpl(key);
    }

    //Alternative short method to getString
    public static String get(String key)
    {
        return getString(key);
    }


    /**
     * Formats a string using a {@link java.text.MessageFormat} based on the supplied resource bundle
     * key and arguments.
     *
     * @param key        key for message
     * @param arguments  arguments to inject into the message
     *
     * @return Returns the formatted message or the key enclosed in '!' if not found.
     */
    protected String formatImpl(String key, Object... arguments)
    {
        try
        {
            // Bundle text is a MessageFormat pattern, so apostrophes quote text. A malformed
            // pattern throws IllegalArgumentException, which is not caught here.
            return MessageFormat.format(m_bundle.getString(key), arguments);

        } catch (MissingResourceException e)
        {
            // Only a missing key is handled. The arguments are dropped from the "!key!" result.
            return '!' + key + '!';
        }
    }

    /**
     * Formats a string using a {@link java.text.MessageFormat} based on the supplied resource bundle
     * key and arguments.
     *
     * @param key        key for message
     * @param arguments  arguments to inject into the message
     *
     * @return Returns the formatted message or the key enclosed in '!' if not found.
     */
    public static String format(String key, Object... arguments)
    {
        return INSTANCE.formatImpl(key, arguments);
    }


    /**
     * Returns the Integer corresponding to the message id. If the message value is a single
     * letter, its character code is returned as an Integer value. Otherwise the string value
     * is parsed as an Integer.
     *
     * @param integerMessageID  the message key.
     *
     * @return Returns the Integer corresponding to the message id.
     */
    public final Integer getIntegerImpl(String integerMessageID)
    {
        String s = getStringImpl(integerMessageID);

        // A single letter maps to its character code, e.g. "A" gives 65. A single digit such as
        // "7" is not a letter and is parsed as 7.
        if (s.length() == 1 && Character.isLetter(s.charAt(0)))
        {
            return new Integer(s.charAt(0));
        }

        // Non-numeric text throws NumberFormatException, including the "!key!" returned for a
        // missing key.
        return Integer.valueOf(s);
    }

    /**
     * Returns the Integer corresponding to the message id. If the message value is a single
     * letter, its character code is returned as an Integer value. Otherwise the string value
     * is parsed as an Integer.
     *
     * @param integerMessageID  the message key.
     *
     * @return Returns the Integer corresponding to the message id.
     */
    public static Integer getInteger(String integerMessageID)
    {
        return INSTANCE.getIntegerImpl(integerMessageID);
    }


    /**
     * Returns the ResourceBundle corresponding to the supplied locale.
     *
     * @param locale  The requested locale.
     *
     * @return Returns the ResourceBundle corresponding to the locale specified.
     */
    public static ResourceBundle getBundle(Locale locale)
    {
        // Each call does a fresh lookup, and a null locale falls back to the current default.
        // m_bundle, by contrast, is fixed at class load.
        return ResourceBundle.getBundle
        (
            BUNDLE_NAME,
            (locale == null) ? Locale.getDefault() : locale,
            DBAPIMessages.class.getClassLoader()
        );
    }

    /**
     * Returns the default ResourceBundle.
     *
     * @return Returns the default ResourceBundle.
     */
    public static ResourceBundle getBundle()
    {
        // This bundle was loaded for the default locale at class initialization, so later changes
        // to the default locale are not reflected.
        return INSTANCE.m_bundle;
    }

    /**
     * This must stay below BUNDLE_NAME. Static fields initialize in text order, and constructing
     * INSTANCE earlier would pass a null bundle name to getBundle and fail class initialization.
     */
    private static final DBAPIMessages INSTANCE = new DBAPIMessages();
}
