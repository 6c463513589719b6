/*
 * Looks up installer message texts by key in a resource bundle named after this class, loaded once
 * for the default locale through this class's loader. The string constants are the keys. The
 * static getString, get, format and getInteger methods each delegate to one private singleton, so
 * they all share its bundle. For a missing key, getString, get and format return the key wrapped
 * in exclamation marks rather than throwing. The from methods build TranslatableMessage values
 * that carry this class and a key, and getBundle(Locale) loads a separate bundle for another
 * locale without touching the shared one.
 */
package oracle.dbtools.installer;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.dbtools.common.TranslatableMessage;

public class InstallerMessages {
    /**
     * Each constant's value equals its name and is used directly as a bundle key, so a value that
     * no longer matches a bundle entry makes lookups return the !KEY! marker instead of text.
     */
    public static final String INFO_GRANTPRIV = "INFO_GRANTPRIV";
    public static final String INSTALL_SCHEMA = "INSTALL_SCHEMA";
    public static final String LOG_HDR_INSTALL = "LOG_HDR_INSTALL";
    public static final String NOTFOUND_ATTR_NAME = "NOTFOUND_ATTR_NAME";
    public static final String IMPORT_COMPLETED = "IMPORT_COMPLETED";
    public static final String CON_INSTALL = "CON_INSTALL";
    public static final String ERROR_MISSING_SCHEMA_VER = "ERROR_MISSING_SCHEMA_VER";
    public static final String UPGRADE_COMPLETED = "UPGRADE_COMPLETED";
    public static final String CON_VALIDATE_COMPLETED = "CON_VALIDATE_COMPLETED";
    public static final String INFO_CREATESCHEMA = "INFO_CREATESCHEMA";
    public static final String PARAMNOTFOUND = "PARAMNOTFOUND";
    public static final String LOG_HDR1_TYPE_CONFIGURE = "LOG_HDR1_TYPE_CONFIGURE";
    public static final String ERROR_MISSING_CDBROOT = "ERROR_MISSING_CDBROOT";
    public static final String CLI_IMPORT_COMPLETED = "CLI_IMPORT_COMPLETED";
    public static final String ERR_CONTENT_NULL = "ERR_CONTENT_NULL";
    public static final String ERROR_REMOVE_CONFIGURE = "ERROR_REMOVE_CONFIGURE";
    public static final String LOG_HDR1_TYPE_INSTALL = "LOG_HDR1_TYPE_INSTALL";
    public static final String LOG_HDR1_DBPROD = "LOG_HDR1_DBPROD";
    public static final String CLI_CON_MIGRATE_COMPLETED = "CLI_CON_MIGRATE_COMPLETED";
    public static final String UPGRADE_SCHEMA = "UPGRADE_SCHEMA";
    public static final String LOG_HDR_DB_APP_PDB = "LOG_HDR_DB_APP_PDB";
    public static final String RESTART_FILE_CREATED = "RESTART_FILE_CREATED";
    public static final String ERROR_CONFIGURE = "ERROR_CONFIGURE";
    public static final String LOG_HDR1_TYPE_CDB_REPAIR = "LOG_HDR1_TYPE_CDB_REPAIR";
    public static final String MIGRATE_DATA = "MIGRATE_DATA";
    public static final String ERROR_MISSING_PROD_VER = "ERROR_MISSING_PROD_VER";
    public static final String EXPORT_METADATA = "EXPORT_METADATA";
    public static final String CON_UNINSTALL_COMPLETED = "CON_UNINSTALL_COMPLETED";
    public static final String CONFIGURE_COMPLETED = "CONFIGURE_COMPLETED";
    public static final String ERR_RESOURCE_NULL = "ERR_RESOURCE_NULL";
    public static final String LOG_FILE_CREATED = "LOG_FILE_CREATED";
    public static final String LOG_HDR1_TYPE_CDB_INSTALL = "LOG_HDR1_TYPE_CDB_INSTALL";
    public static final String ERRORMISSINGPARAMS = "ERRORMISSINGPARAMS";
    public static final String IMPORT_METADATA = "IMPORT_METADATA";
    public static final String NOTFOUND_ENTRY_NAME = "NOTFOUND_ENTRY_NAME";
    public static final String LOG_SUB_HDR1_DB_NAME = "LOG_SUB_HDR1_DB_NAME";
    public static final String CON_RESET_PASSWD_COMPLETED = "CON_RESET_PASSWD_COMPLETED";
    public static final String LOG_HDR1_TYPE_UNINSTALL = "LOG_HDR1_TYPE_UNINSTALL";
    public static final String LOG_HDR_DB_APP_ROOT = "LOG_HDR_DB_APP_ROOT";
    public static final String LOG_HDR_DB_PDB_SEED = "LOG_HDR_DB_PDB_SEED";
    public static final String CLI_UNCONFIGURE_COMPLETED = "CLI_UNCONFIGURE_COMPLETED";
    public static final String RESET_PASSWORD = "RESET_PASSWORD";
    public static final String ENABLE_CON_LOCKDOWN = "ENABLE_CON_LOCKDOWN";
    public static final String MIGRATE_COMPLETED = "MIGRATE_COMPLETED";
    public static final String EXPORT_COMPLETED = "EXPORT_COMPLETED";
    public static final String INFO_MIGRATEAPEX = "INFO_MIGRATEAPEX";
    public static final String CON_MIGRATE_COMPLETED = "CON_MIGRATE_COMPLETED";
    public static final String LOG_HDR_DB_APP_SEED = "LOG_HDR_DB_APP_SEED";
    public static final String ERRORINVALIDSCHEMAVER = "ERRORINVALIDSCHEMAVER";
    public static final String RESET_PASSWORDS_COMPLETED = "RESET_PASSWORDS_COMPLETED";
    public static final String INFO_CREATEDBOBJ = "INFO_CREATEDBOBJ";
    public static final String LOG_SUB_HDR1_CON_NAME = "LOG_SUB_HDR1_CON_NAME";
    public static final String CONFIGURE_GATEWAY = "CONFIGURE_GATEWAY";
    public static final String CLI_EXPORT_COMPLETED = "CLI_EXPORT_COMPLETED";
    public static final String ERROR_ORDS_VERSION = "ERROR_ORDS_VERSION";
    public static final String VALIDATE_COMPLETED = "VALIDATE_COMPLETED";
    public static final String CLI_UPGRADE_COMPLETED = "CLI_UPGRADE_COMPLETED";
    public static final String DISABLE_CON_LOCKDOWN = "DISABLE_CON_LOCKDOWN";
    public static final String CON_VALIDATE = "CON_VALIDATE";
    public static final String INFO_CREATEUSER = "INFO_CREATEUSER";
    public static final String DISABLE_LOCKDOWN = "DISABLE_LOCKDOWN";
    public static final String CLI_CON_REPAIR_COMPLETED = "CLI_CON_REPAIR_COMPLETED";
    public static final String INFO_PREREQ = "INFO_PREREQ";
    public static final String UNCONFIGURE_COMPLETED = "UNCONFIGURE_COMPLETED";
    public static final String LOG_SUB_HDR1_EXECUTE_SCRIPTS = "LOG_SUB_HDR1_EXECUTE_SCRIPTS";
    public static final String CLI_CONFIGURE_COMPLETED = "CLI_CONFIGURE_COMPLETED";
    public static final String UNINSTALL_ORDS = "UNINSTALL_ORDS";
    public static final String CLI_RESET_PASSWORDS_COMPLETED = "CLI_RESET_PASSWORDS_COMPLETED";
    public static final String CON_UNCONFIGURE_COMPLETED = "CON_UNCONFIGURE_COMPLETED";
    public static final String LOG_HDR1_TYPE_CDB_UNINSTALL = "LOG_HDR1_TYPE_CDB_UNINSTALL";
    public static final String CLI_CON_INSTALL_COMPLETED = "CLI_CON_INSTALL_COMPLETED";
    public static final String LOG_HDR_DATE = "LOG_HDR_DATE";
    public static final String CLI_MIGRATE_COMPLETED = "CLI_MIGRATE_COMPLETED";
    public static final String ERRORTEAMFOLDER = "ERRORTEAMFOLDER";
    public static final String ENABLE_LOCKDOWN = "ENABLE_LOCKDOWN";
    public static final String CON_CONFIGURE_COMPLETED = "CON_CONFIGURE_COMPLETED";
    public static final String LOG_HDR1_TYPE_REPAIR = "LOG_HDR1_TYPE_REPAIR";
    public static final String CLI_CON_RESET_PASSWD_COMPLETED = "CLI_CON_RESET_PASSWD_COMPLETED";
    public static final String LOG_HDR1_VER = "LOG_HDR1_VER";
    public static final String LOG_HDR1_TYPE_REMOVE_CONFIGURE = "LOG_HDR1_TYPE_REMOVE_CONFIGURE";
    public static final String LOG_HDR_DB_PDB = "LOG_HDR_DB_PDB";
    public static final String DOTS_3 = "DOTS_3";
    public static final String REMOVE_CONFIGURED_GATEWAY = "REMOVE_CONFIGURED_GATEWAY";
    public static final String UNINSTALL_COMPLETED = "UNINSTALL_COMPLETED";
    public static final String CON_RESET_PASSWORD = "CON_RESET_PASSWORD";
    public static final String CON_INSTALL_COMPLETED = "CON_INSTALL_COMPLETED";
    public static final String CLI_REPAIR_COMPLETED = "CLI_REPAIR_COMPLETED";
    public static final String LOG_HDR_UPGRADE = "LOG_HDR_UPGRADE";
    public static final String ERRORLOGDIR = "ERRORLOGDIR";
    public static final String LOG_HDR_DB_ROOT = "LOG_HDR_DB_ROOT";
    public static final String NOTFOUND_SCRIPT_ATTR_NAME = "NOTFOUND_SCRIPT_ATTR_NAME";
    public static final String CON_UPGRADE = "CON_UPGRADE";
    public static final String ERRORRUNSCRIPT = "ERRORRUNSCRIPT";
    public static final String VALIDATE_ORDS = "VALIDATE_ORDS";
    public static final String LOG_HDR1_REL = "LOG_HDR1_REL";
    public static final String INSTALL_COMPLETED = "INSTALL_COMPLETED";
    public static final String LOG_HDR_USER = "LOG_HDR_USER";
    public static final String CON_UNINSTALL = "CON_UNINSTALL";
    public static final String CLI_CON_UPGRADE_COMPLETED = "CLI_CON_UPGRADE_COMPLETED";
    public static final String ERRORSCRIPTINFO = "ERRORSCRIPTINFO";
    public static final String DESCRIPTION = "DESCRIPTION";
    public static final String LOG_HDR1_TYPE_UPGRADE = "LOG_HDR1_TYPE_UPGRADE";
    public static final String LOG_INFO_MSG = "LOG_INFO_MSG";
    public static final String UPGRADE_INTERIM = "UPGRADE_INTERIM";
    public static final String ERROR_MISSING_PDBSEED = "ERROR_MISSING_PDBSEED";
    public static final String LOG_HDR1_DBNAME = "LOG_HDR1_DBNAME";
    public static final String LOG_HDR1_DATE = "LOG_HDR1_DATE";
    public static final String CLI_CON_UNINSTALL_COMPLETED = "CLI_CON_UNINSTALL_COMPLETED";
    public static final String LOG_HDR1_TYPE_CDB_UPGRADE = "LOG_HDR1_TYPE_CDB_UPGRADE";
    public static final String CLI_UNINSTALL_COMPLETED = "CLI_UNINSTALL_COMPLETED";
    public static final String CLI_INSTALL_COMPLETED = "CLI_INSTALL_COMPLETED";
    public static final String ERRORWRITELOGFILE = "ERRORWRITELOGFILE";
    public static final String ERRORMIGRATE = "ERRORMIGRATE";
    public static final String CON_UPGRADE_COMPLETED = "CON_UPGRADE_COMPLETED";
    /**
     * This must match the bundle's base name on the class path; getBundle(Locale) repeats the same
     * literal instead of using this constant, so both have to change together.
     */
    private static final String BUNDLE_NAME = "oracle.dbtools.installer.InstallerMessages";
    /**
     * INSTANCE is created during class initialization, so a bundle that cannot be found makes
     * ResourceBundle.getBundle throw MissingResourceException at that point and the class fails to
     * initialize.
     */
    private static final InstallerMessages INSTANCE = new InstallerMessages();
    /**
     * This bundle is bound to the default locale in effect when the class is initialized, and
     * later changes to the default locale do not reach it; getBundle(Locale) is the way to get
     * another locale.
     */
    private final ResourceBundle m_bundle = ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault(), InstallerMessages.class.getClassLoader());
    
    /**
     * The constructor is private so INSTANCE is the only object and every static lookup goes
     * through its bundle.
     */
    private InstallerMessages() {
    }
    
    /**
     * This passes an empty argument array, so it is the no-argument form of the varargs overload
     * below.
     */
    public static TranslatableMessage from(final String messageId) {
        return from(messageId, new Object[0]);
    }
    
    /**
     * This method reads no bundle itself; it hands this class, the key, an empty string and the
     * arguments to TranslatableMessage.
     */
    public static TranslatableMessage from(final String messageId, final Object... arguments) {
        return new TranslatableMessage(InstallerMessages.class, messageId, "", arguments);
    }
    
    /**
     * This returns the raw bundle text. For an absent key such as FOO it returns "!FOO!", so a
     * missing entry shows up in output instead of failing. A null key is not caught, because
     * ResourceBundle.getString throws NullPointerException rather than MissingResourceException.
     */
    protected String getStringImpl(final String key) {
        try {
            return this.m_bundle.getString(key);
        }
        catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }
    
    public static String getString(final String key) {
        return InstallerMessages.INSTANCE.getStringImpl(key);
    }
    
    /**
     * This is an alias of getString with identical results.
     */
    public static String get(final String key) {
        return getString(key);
    }
    
    /**
     * MessageFormat substitutes the arguments into {0}, {1} and so on; for example, the pattern
     * "Log file {0}" with argument "x.log" gives "Log file x.log". Only a missing key is caught
     * here, so a malformed pattern still throws IllegalArgumentException. Single quotes in the
     * bundle text act as MessageFormat escapes.
     */
    protected String formatImpl(final String key, final Object... arguments) {
        try {
            return MessageFormat.format(this.m_bundle.getString(key), arguments);
        }
        catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }
    
    public static String format(final String key, final Object... arguments) {
        return InstallerMessages.INSTANCE.formatImpl(key, arguments);
    }
    
    /**
     * A one-letter value is returned as its character code, so "A" gives 65. Any other text goes
     * through Integer.valueOf, so "42" gives 42. Because a missing key yields "!KEY!", which is
     * not a single letter, a missing or non-numeric entry ends in NumberFormatException.
     */
    public final Integer getIntegerImpl(final String key) {
        final String s = this.getStringImpl(key);
        if (s.length() == 1 && Character.isLetter(s.charAt(0))) {
            return new Integer(s.charAt(0));
        }
        return Integer.valueOf(s);
    }
    
    public static Integer getInteger(final String key) {
        return InstallerMessages.INSTANCE.getIntegerImpl(key);
    }
    
    /**
     * This loads a bundle for the given locale, falling back to the default locale when locale is
     * null. The result is used only by the caller; getString and format keep using the shared
     * bundle.
     */
    public static ResourceBundle getBundle(final Locale locale) {
        return ResourceBundle.getBundle("oracle.dbtools.installer.InstallerMessages", (locale == null) ? Locale.getDefault() : locale, InstallerMessages.class.getClassLoader());
    }
    
    /**
     * This returns the shared default-locale bundle that every static lookup in this class reads.
     */
    public static ResourceBundle getBundle() {
        return InstallerMessages.INSTANCE.m_bundle;
    }
}
