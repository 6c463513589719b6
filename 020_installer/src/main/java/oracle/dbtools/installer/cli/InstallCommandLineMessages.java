/*
 * Looks up the installer command line's user-facing text in a resource bundle, using the string
 * keys declared as constants here. One private instance loads the bundle once for the default
 * locale. The static getString, get, format and getInteger methods hand their work to that
 * instance's Impl methods. getString, get and format return the key wrapped in exclamation marks
 * when the key is absent, rather than throwing. The from methods do not read the bundle; they
 * package a key and its arguments into a TranslatableMessage built with this class. getBundle
 * returns either the cached bundle or a fresh lookup for a chosen locale.
 */
package oracle.dbtools.installer.cli;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.dbtools.common.TranslatableMessage;

/**
 * Utility class that allows to access all localizable string from this package.
 *
 */
public class InstallCommandLineMessages {
  /**
   * Each constant's value is exactly its own name, and that name is the key looked up in the
   * bundle. A key that is renamed here but not in the properties resource will not fail to
   * compile. Instead, getString and format show it as !NAME! at run time, and getInteger throws.
   * The trailing marker tags the literal as a key that must not be translated.
   */
  public static final String OPTION_SERVICENAME = "OPTION_SERVICENAME"; //$NON-NLS-1$
  public static final String ERR_GATEWAY_USER_REQUIRED = "ERR_GATEWAY_USER_REQUIRED"; //$NON-NLS-1$
  public static final String ERR_GATEWAY_MODE_MISSING = "ERR_GATEWAY_MODE_MISSING"; //$NON-NLS-1$
  public static final String INFO_EXCLUDE_GLOBAL_OBSOLETE_KEY = "INFO_EXCLUDE_GLOBAL_OBSOLETE_KEY"; //$NON-NLS-1$
  public static final String OPTION_NO_EXIT = "OPTION_NO_EXIT"; //$NON-NLS-1$
  public static final String DESCRIP_DB_SERVICENAME_OPTION = "DESCRIP_DB_SERVICENAME_OPTION"; //$NON-NLS-1$
  public static final String PROMPT_DB_SID = "PROMPT_DB_SID"; //$NON-NLS-1$
  public static final String ERR_GATEWAY_PWD_REQUIRED = "ERR_GATEWAY_PWD_REQUIRED"; //$NON-NLS-1$
  public static final String STATUS_SUBTITLE = "STATUS_SUBTITLE"; //$NON-NLS-1$
  public static final String LOCAL_POOL_CONFIG_DELETE_GLOBAL_MESSAGE = "LOCAL_POOL_CONFIG_DELETE_GLOBAL_MESSAGE"; //$NON-NLS-1$
  public static final String INFO_EXCLUDE_OBSOLETE_VALUE = "INFO_EXCLUDE_OBSOLETE_VALUE"; //$NON-NLS-1$
  public static final String PROMPT_LOG_FOLDER = "PROMPT_LOG_FOLDER"; //$NON-NLS-1$
  public static final String ERR_CONN_TYPE_UNKNOWN = "ERR_CONN_TYPE_UNKNOWN"; //$NON-NLS-1$
  public static final String PROMPT_TBS_DEFAULT_PROXY_USER = "PROMPT_TBS_DEFAULT_PROXY_USER"; //$NON-NLS-1$
  public static final String DESCRIP_FEATURE_SDW = "DESCRIP_FEATURE_SDW"; //$NON-NLS-1$
  public static final String DESCRIP_PDB_SKIP_READONLY_OPTION = "DESCRIP_PDB_SKIP_READONLY_OPTION"; //$NON-NLS-1$
  public static final String DESCRIP_PROXY_USER_OPTION = "DESCRIP_PROXY_USER_OPTION"; //$NON-NLS-1$
  public static final String DESCRIP_DB_ONLY_OPTION = "DESCRIP_DB_ONLY_OPTION"; //$NON-NLS-1$
  public static final String INFO_PROXY_USER = "INFO_PROXY_USER"; //$NON-NLS-1$
  public static final String LOCAL_POOL_CONFIG_SET_GLOBAL_MESSAGE = "LOCAL_POOL_CONFIG_SET_GLOBAL_MESSAGE"; //$NON-NLS-1$
  public static final String DESCRIP_GATEWAY_USER_OPTION = "DESCRIP_GATEWAY_USER_OPTION"; //$NON-NLS-1$
  public static final String INFO_MIGRATE_APEX_UNSUPPORTED_REST = "INFO_MIGRATE_APEX_UNSUPPORTED_REST"; //$NON-NLS-1$
  public static final String PROMPT_CON_UPGRADE_YES = "PROMPT_CON_UPGRADE_YES"; //$NON-NLS-1$
  public static final String ERR_MIGRATE_LEGACY = "ERR_MIGRATE_LEGACY"; //$NON-NLS-1$
  public static final String APEX_PUBLIC_USER_MISSING_NO_CONFIGURE = "APEX_PUBLIC_USER_MISSING_NO_CONFIGURE"; //$NON-NLS-1$
  public static final String DESCRIP_DB_TNS_ALIAS_OPTION = "DESCRIP_DB_TNS_ALIAS_OPTION"; //$NON-NLS-1$
  public static final String INFO_MIGRATE_UNKNOWN_POOL = "INFO_MIGRATE_UNKNOWN_POOL"; //$NON-NLS-1$
  public static final String PROMPT_REPAIR_CONN_TYPE = "PROMPT_REPAIR_CONN_TYPE"; //$NON-NLS-1$
  public static final String INFO_FOLDER_CREATED = "INFO_FOLDER_CREATED"; //$NON-NLS-1$
  public static final String ERR_PDB_OPTION_CONTRADICTORY = "ERR_PDB_OPTION_CONTRADICTORY"; //$NON-NLS-1$
  public static final String INFO_EXTRACT_SCRIPTS_TO = "INFO_EXTRACT_SCRIPTS_TO"; //$NON-NLS-1$
  public static final String NONINTERACTIVE_UNINSTALL_TITLE = "NONINTERACTIVE_UNINSTALL_TITLE"; //$NON-NLS-1$
  public static final String ERR_PROXY_PWD_MISSING = "ERR_PROXY_PWD_MISSING"; //$NON-NLS-1$
  public static final String DESCRIP_SCRIPT_FOLDER = "DESCRIP_SCRIPT_FOLDER"; //$NON-NLS-1$
  public static final String PROMPT_INSTALL_TITLE = "PROMPT_INSTALL_TITLE"; //$NON-NLS-1$
  public static final String DESCRIP_APEX_MIN_VERSION_OPTION = "DESCRIP_APEX_MIN_VERSION_OPTION"; //$NON-NLS-1$
  public static final String OPTION_SID = "OPTION_SID"; //$NON-NLS-1$
  public static final String PROMPT_STATUS_TITLE = "PROMPT_STATUS_TITLE"; //$NON-NLS-1$
  public static final String PROMPT_TNS_DIR = "PROMPT_TNS_DIR"; //$NON-NLS-1$
  public static final String INFO_MIGRATE_CONFIG = "INFO_MIGRATE_CONFIG"; //$NON-NLS-1$
  public static final String OPTION_SPECIFY_DB_CONN = "OPTION_SPECIFY_DB_CONN"; //$NON-NLS-1$
  public static final String PROMPT_CONTINUE_INSTALL = "PROMPT_CONTINUE_INSTALL"; //$NON-NLS-1$
  public static final String OPTION_LOG_FOLDER = "OPTION_LOG_FOLDER"; //$NON-NLS-1$
  /**
   * ERR_MISSING_ARGUMENT and ERR_MISSING_ARGUMENT2 are separate keys and resolve separately. The
   * suffix does not select an argument count; any placeholders depend only on the bundle text
   * passed to format.
   */
  public static final String ERR_MISSING_ARGUMENT2 = "ERR_MISSING_ARGUMENT2"; //$NON-NLS-1$
  public static final String INFO_MIGRATE_CONFIG_PATH_CHANGED = "INFO_MIGRATE_CONFIG_PATH_CHANGED"; //$NON-NLS-1$
  public static final String REPAIR_SUBTITLE = "REPAIR_SUBTITLE"; //$NON-NLS-1$
  public static final String DESCRIP_DB_HOSTNAME_OPTION = "DESCRIP_DB_HOSTNAME_OPTION"; //$NON-NLS-1$
  public static final String DESCRIP_FEATURE_RESTENABLE_SQL = "DESCRIP_FEATURE_RESTENABLE_SQL"; //$NON-NLS-1$
  public static final String DESCRIP_DB_TNS_DIR_OPTION = "DESCRIP_DB_TNS_DIR_OPTION"; //$NON-NLS-1$
  public static final String ERR_ADMIN_PWD_UNINSTALL = "ERR_ADMIN_PWD_UNINSTALL"; //$NON-NLS-1$
  public static final String OPTION_TNS = "OPTION_TNS"; //$NON-NLS-1$
  public static final String PROMPT_DB_POOL_TYPE = "PROMPT_DB_POOL_TYPE"; //$NON-NLS-1$
  public static final String ERR_CONN_DIFFERENT_TYPES = "ERR_CONN_DIFFERENT_TYPES"; //$NON-NLS-1$
  public static final String INFO_DEFAULT_SCRIPT_FOLDER = "INFO_DEFAULT_SCRIPT_FOLDER"; //$NON-NLS-1$
  public static final String LOCAL_POOL_CONFIG_SET_POOL_SPECIFIC_MESSAGE = "LOCAL_POOL_CONFIG_SET_POOL_SPECIFIC_MESSAGE"; //$NON-NLS-1$
  public static final String EXTRACT_DESCRIPTION = "EXTRACT_DESCRIPTION"; //$NON-NLS-1$
  public static final String PROMPT_CUSTOM_URL = "PROMPT_CUSTOM_URL"; //$NON-NLS-1$
  public static final String INFO_ADMIN_LOGIN = "INFO_ADMIN_LOGIN"; //$NON-NLS-1$
  public static final String OPTION_BASIC = "OPTION_BASIC"; //$NON-NLS-1$
  public static final String ERR_DB_POOL_INVALID = "ERR_DB_POOL_INVALID"; //$NON-NLS-1$
  public static final String PROMPT_CON_REPAIR = "PROMPT_CON_REPAIR"; //$NON-NLS-1$
  public static final String PROMPT_TBS_TEMP_SCHEMA = "PROMPT_TBS_TEMP_SCHEMA"; //$NON-NLS-1$
  public static final String OPTION_INSTALL_UPGRADE_ONLY = "OPTION_INSTALL_UPGRADE_ONLY"; //$NON-NLS-1$
  public static final String ERR_FOLDER_INVALID = "ERR_FOLDER_INVALID"; //$NON-NLS-1$
  public static final String PROMPT_REPAIR_TITLE = "PROMPT_REPAIR_TITLE"; //$NON-NLS-1$
  public static final String ERR_INVALID_OPTION = "ERR_INVALID_OPTION"; //$NON-NLS-1$
  public static final String DESCRIP_DB_POOL_OPTION = "DESCRIP_DB_POOL_OPTION"; //$NON-NLS-1$
  public static final String ERR_FOLDER_NOT_EXIST = "ERR_FOLDER_NOT_EXIST"; //$NON-NLS-1$
  public static final String PROMPT_CON_REPAIR_NO = "PROMPT_CON_REPAIR_NO"; //$NON-NLS-1$
  public static final String PROMPT_CON_MIGRATE_NO = "PROMPT_CON_MIGRATE_NO"; //$NON-NLS-1$
  public static final String PROMPT_CON_UPGRADE = "PROMPT_CON_UPGRADE"; //$NON-NLS-1$
  public static final String DESCRIP_SCHEMA_TEMP_TABLESPACE_OPTION = "DESCRIP_SCHEMA_TEMP_TABLESPACE_OPTION"; //$NON-NLS-1$
  public static final String ERR_DB_POOL_NAME_INVALID = "ERR_DB_POOL_NAME_INVALID"; //$NON-NLS-1$
  public static final String OPTION_DB_POOL_CONFIG = "OPTION_DB_POOL_CONFIG"; //$NON-NLS-1$
  public static final String PROMPT_DB_POOL_NAME = "PROMPT_DB_POOL_NAME"; //$NON-NLS-1$
  public static final String PROMPT_DB_SERVICENAME_SID = "PROMPT_DB_SERVICENAME_SID"; //$NON-NLS-1$
  public static final String ERR_CON_LIST_EMPTY_INSTALL = "ERR_CON_LIST_EMPTY_INSTALL"; //$NON-NLS-1$
  public static final String NONINTERACTIVE_STATUS_TITLE = "NONINTERACTIVE_STATUS_TITLE"; //$NON-NLS-1$
  public static final String PROMPT_TABLESPACE = "PROMPT_TABLESPACE"; //$NON-NLS-1$
  public static final String PROMPT_DB_HOSTNAME = "PROMPT_DB_HOSTNAME"; //$NON-NLS-1$
  public static final String PROMPT_CON_MIGRATE = "PROMPT_CON_MIGRATE"; //$NON-NLS-1$
  public static final String REPAIR_DESCRIPTION = "REPAIR_DESCRIPTION"; //$NON-NLS-1$
  public static final String ERR_CONSOLE_MISSING = "ERR_CONSOLE_MISSING"; //$NON-NLS-1$
  public static final String DESCRIP_PROXY_USER_TEMP_TABLESPACE_OPTION = "DESCRIP_PROXY_USER_TEMP_TABLESPACE_OPTION"; //$NON-NLS-1$
  public static final String DB_CONN_USER_URL = "DB_CONN_USER_URL"; //$NON-NLS-1$
  public static final String DESCRIP_INTERACTIVE_OPTION = "DESCRIP_INTERACTIVE_OPTION"; //$NON-NLS-1$
  public static final String ERR_PORT_NUMBER = "ERR_PORT_NUMBER"; //$NON-NLS-1$
  public static final String ERR_CON_LIST_EMPTY_REPAIR = "ERR_CON_LIST_EMPTY_REPAIR"; //$NON-NLS-1$
  public static final String OPTION_CUSTOM = "OPTION_CUSTOM"; //$NON-NLS-1$
  public static final String DESCRIP_FEATURE_DATABASE_API = "DESCRIP_FEATURE_DATABASE_API"; //$NON-NLS-1$
  public static final String PROMPT_TBS_TEMP_PROXY_USER = "PROMPT_TBS_TEMP_PROXY_USER"; //$NON-NLS-1$
  public static final String PROMPT_DB_PORT = "PROMPT_DB_PORT"; //$NON-NLS-1$
  public static final String PROMPT_CON_INSTALL = "PROMPT_CON_INSTALL"; //$NON-NLS-1$
  public static final String OPTION_DEFAULT_DB_POOL = "OPTION_DEFAULT_DB_POOL"; //$NON-NLS-1$
  public static final String PROMPT_ADMIN_USER = "PROMPT_ADMIN_USER"; //$NON-NLS-1$
  public static final String LOCAL_POOL_CONFIG_DELETE_MESSAGE = "LOCAL_POOL_CONFIG_DELETE_MESSAGE"; //$NON-NLS-1$
  public static final String DESCRIP_DB_SID_OPTION = "DESCRIP_DB_SID_OPTION"; //$NON-NLS-1$
  public static final String NONINTERACTIVE_REPAIR_TITLE = "NONINTERACTIVE_REPAIR_TITLE"; //$NON-NLS-1$
  public static final String APEX_UNSUPPORTED_RELEASE = "APEX_UNSUPPORTED_RELEASE"; //$NON-NLS-1$
  public static final String ERR_MISSING_ARGUMENT = "ERR_MISSING_ARGUMENT"; //$NON-NLS-1$
  public static final String DESCRIP_PDB_SKIP_CLOSED_OPTION = "DESCRIP_PDB_SKIP_CLOSED_OPTION"; //$NON-NLS-1$
  public static final String SCRIPTS_DESCRIPTION = "SCRIPTS_DESCRIPTION"; //$NON-NLS-1$
  public static final String ERR_ADMIN_PWD_INSTALL = "ERR_ADMIN_PWD_INSTALL"; //$NON-NLS-1$
  public static final String PROMPT_CON_INSTALL_YES = "PROMPT_CON_INSTALL_YES"; //$NON-NLS-1$
  public static final String LOCAL_POOL_CONFIG_UKNOWN_SETTING = "LOCAL_POOL_CONFIG_UKNOWN_SETTING"; //$NON-NLS-1$
  public static final String PROMPT_DB_CONNECTION_TYPE = "PROMPT_DB_CONNECTION_TYPE"; //$NON-NLS-1$
  public static final String DESCRIP_PROXY_USER_TABLESPACE_OPTION = "DESCRIP_PROXY_USER_TABLESPACE_OPTION"; //$NON-NLS-1$
  public static final String INFO_CONFIG_FILES = "INFO_CONFIG_FILES"; //$NON-NLS-1$
  public static final String NONINTERACTIVE_EXTRACT_TITLE = "NONINTERACTIVE_EXTRACT_TITLE"; //$NON-NLS-1$
  public static final String PROMPT_CON_UNINSTALL = "PROMPT_CON_UNINSTALL"; //$NON-NLS-1$
  public static final String PROMPT_DB_SERVICENAME = "PROMPT_DB_SERVICENAME"; //$NON-NLS-1$
  public static final String DESCRIP_DB_POOL_ALL_OPTION = "DESCRIP_DB_POOL_ALL_OPTION"; //$NON-NLS-1$
  public static final String PROMPT_PROXY_USER_PASSWORD = "PROMPT_PROXY_USER_PASSWORD"; //$NON-NLS-1$
  public static final String INFO_SPECIFY_SCRIPTS = "INFO_SPECIFY_SCRIPTS"; //$NON-NLS-1$
  public static final String ERR_MAX_TRIES_FOLDER = "ERR_MAX_TRIES_FOLDER"; //$NON-NLS-1$
  /**
   * The numbered keys, such as ERR_REQUIRED_INPUT_1/_2 and INFO_RUN_STANDALONE_1.._3, are
   * independent bundle entries. Nothing here joins them, so the caller must fetch and print each
   * one in order.
   */
  public static final String ERR_REQUIRED_INPUT_2 = "ERR_REQUIRED_INPUT_2"; //$NON-NLS-1$
  public static final String ERR_REQUIRED_INPUT_1 = "ERR_REQUIRED_INPUT_1"; //$NON-NLS-1$
  public static final String ERR_INVALID_VALUE = "ERR_INVALID_VALUE"; //$NON-NLS-1$
  public static final String EXTRACT_SUBTITLE = "EXTRACT_SUBTITLE"; //$NON-NLS-1$
  public static final String PROMPT_UNINSTALL_CONN_TYPE = "PROMPT_UNINSTALL_CONN_TYPE"; //$NON-NLS-1$
  public static final String DESCRIP_ADMIN_USER_OPTION = "DESCRIP_ADMIN_USER_OPTION"; //$NON-NLS-1$
  public static final String INFO_SAME_DEFAULT_VALUE = "INFO_SAME_DEFAULT_VALUE"; //$NON-NLS-1$
  public static final String PROMPT_CON_UNINSTALL_NO = "PROMPT_CON_UNINSTALL_NO"; //$NON-NLS-1$
  public static final String PROMPT_UNINSTALL_TITLE = "PROMPT_UNINSTALL_TITLE"; //$NON-NLS-1$
  public static final String PROMPT_OUTPUT_MESSAGES_HANDLING = "PROMPT_OUTPUT_MESSAGES_HANDLING"; //$NON-NLS-1$
  public static final String OPTION_STDOUT = "OPTION_STDOUT"; //$NON-NLS-1$
  public static final String PROMPT_CON_REPAIR_YES = "PROMPT_CON_REPAIR_YES"; //$NON-NLS-1$
  public static final String PROMPT_INSTALLATION_TYPE = "PROMPT_INSTALLATION_TYPE"; //$NON-NLS-1$
  public static final String INFO_COMMAND_EXTRACT = "INFO_COMMAND_EXTRACT"; //$NON-NLS-1$
  public static final String OPTION_YES_INSTALL = "OPTION_YES_INSTALL"; //$NON-NLS-1$
  public static final String DESCRIP_DB_PORT_OPTION = "DESCRIP_DB_PORT_OPTION"; //$NON-NLS-1$
  public static final String PROMPT_ENABLE_GATEWAY = "PROMPT_ENABLE_GATEWAY"; //$NON-NLS-1$
  public static final String EXTRACT_JAR_LOCATION = "EXTRACT_JAR_LOCATION"; //$NON-NLS-1$
  public static final String ERR_ADMIN_PWD_MISSING = "ERR_ADMIN_PWD_MISSING"; //$NON-NLS-1$
  public static final String DESCRIP_PDB_OPEN_READWRITE_OPTION = "DESCRIP_PDB_OPEN_READWRITE_OPTION"; //$NON-NLS-1$
  public static final String DESCRIP_PDB_EXCLUDE_OPTION = "DESCRIP_PDB_EXCLUDE_OPTION"; //$NON-NLS-1$
  public static final String ERR_ADMIN_PWD_REPAIR = "ERR_ADMIN_PWD_REPAIR"; //$NON-NLS-1$
  public static final String OPTION_REENTER_BASIC = "OPTION_REENTER_BASIC"; //$NON-NLS-1$
  public static final String ERR_DB_POOL_DEFAULT_NAME = "ERR_DB_POOL_DEFAULT_NAME"; //$NON-NLS-1$
  public static final String PROMPT_ENABLE_REST = "PROMPT_ENABLE_REST"; //$NON-NLS-1$
  public static final String OPTION_NO_INSTALL = "OPTION_NO_INSTALL"; //$NON-NLS-1$
  public static final String PROMPT_TBS_DEFAULT_SCHEMA = "PROMPT_TBS_DEFAULT_SCHEMA"; //$NON-NLS-1$
  public static final String DESCRIP_LOG_FOLDER_OPTION = "DESCRIP_LOG_FOLDER_OPTION"; //$NON-NLS-1$
  public static final String DESCRIP_LOCAL_PROXY_USER_OPTION = "DESCRIP_LOCAL_PROXY_USER_OPTION"; //$NON-NLS-1$
  public static final String PROMPT_ENABLE_REST_GATEWAY = "PROMPT_ENABLE_REST_GATEWAY"; //$NON-NLS-1$
  public static final String DESCRIP_GATEWAY_MODE_OPTION = "DESCRIP_GATEWAY_MODE_OPTION"; //$NON-NLS-1$
  public static final String DESCRIP_PDB_OPEN_READWRITE_ALL_OPTION = "DESCRIP_PDB_OPEN_READWRITE_ALL_OPTION"; //$NON-NLS-1$
  public static final String OPTION_DEFAULT_TABLESPACES = "OPTION_DEFAULT_TABLESPACES"; //$NON-NLS-1$
  public static final String PROMPT_DB_PASSWORD = "PROMPT_DB_PASSWORD"; //$NON-NLS-1$
  public static final String ERR_MISSING_CONN_INFO = "ERR_MISSING_CONN_INFO"; //$NON-NLS-1$
  public static final String PROMPT_TNS_ALIAS = "PROMPT_TNS_ALIAS"; //$NON-NLS-1$
  public static final String UNINSTALL_SUBTITLE = "UNINSTALL_SUBTITLE"; //$NON-NLS-1$
  public static final String ERR_GATEWAY_USER_MISSING = "ERR_GATEWAY_USER_MISSING"; //$NON-NLS-1$
  public static final String ERR_INVALID_OPTION_VALUE = "ERR_INVALID_OPTION_VALUE"; //$NON-NLS-1$
  public static final String ERR_MISSING_VALUE = "ERR_MISSING_VALUE"; //$NON-NLS-1$
  public static final String PROMPT_SCRIPT_FOLDER = "PROMPT_SCRIPT_FOLDER"; //$NON-NLS-1$
  public static final String PROMPT_GATEWAY_USER = "PROMPT_GATEWAY_USER"; //$NON-NLS-1$
  public static final String ERR_FOLDER_NOT_WRITABLE = "ERR_FOLDER_NOT_WRITABLE"; //$NON-NLS-1$
  public static final String ERR_FOLDER_CREATE = "ERR_FOLDER_CREATE"; //$NON-NLS-1$
  public static final String INFO_ADMIN_USER = "INFO_ADMIN_USER"; //$NON-NLS-1$
  public static final String INSTALL_DESCRIPTION = "INSTALL_DESCRIPTION"; //$NON-NLS-1$
  public static final String PROMPT_CON_UNINSTALL_YES = "PROMPT_CON_UNINSTALL_YES"; //$NON-NLS-1$
  public static final String PROMPT_CON_MIGRATE_YES = "PROMPT_CON_MIGRATE_YES"; //$NON-NLS-1$
  public static final String PROMPT_BASIC_CONN_AGAIN = "PROMPT_BASIC_CONN_AGAIN"; //$NON-NLS-1$
  public static final String NONINTERACTIVE_INSTALL_TITLE = "NONINTERACTIVE_INSTALL_TITLE"; //$NON-NLS-1$
  public static final String PROMPT_ENABLE_POOL_MODE = "PROMPT_ENABLE_POOL_MODE"; //$NON-NLS-1$
  public static final String ERR_PROXY_PWD_INSTALL = "ERR_PROXY_PWD_INSTALL"; //$NON-NLS-1$
  public static final String OPTION_SPECIFY_TABLESPACES = "OPTION_SPECIFY_TABLESPACES"; //$NON-NLS-1$
  public static final String PROMPT_CONFIG_LOCATION = "PROMPT_CONFIG_LOCATION"; //$NON-NLS-1$
  public static final String APEX_MISSING_NO_CONFIGURE = "APEX_MISSING_NO_CONFIGURE"; //$NON-NLS-1$
  public static final String OPTION_SPECIFY_DB_POOL = "OPTION_SPECIFY_DB_POOL"; //$NON-NLS-1$
  public static final String ERR_MAX_TRIES_DB_POOL_NAME = "ERR_MAX_TRIES_DB_POOL_NAME"; //$NON-NLS-1$
  public static final String INFO_RUN_STANDALONE_3 = "INFO_RUN_STANDALONE_3"; //$NON-NLS-1$
  public static final String OPTION_CONFIG_INSTALL_UPGRADE = "OPTION_CONFIG_INSTALL_UPGRADE"; //$NON-NLS-1$
  public static final String INFO_RUN_STANDALONE_2 = "INFO_RUN_STANDALONE_2"; //$NON-NLS-1$
  public static final String INFO_RUN_STANDALONE_1 = "INFO_RUN_STANDALONE_1"; //$NON-NLS-1$
  public static final String DESCRIP_DB_CUSTOM_URL_OPTION = "DESCRIP_DB_CUSTOM_URL_OPTION"; //$NON-NLS-1$
  public static final String UNINSTALL_DESCRIPTION = "UNINSTALL_DESCRIPTION"; //$NON-NLS-1$
  public static final String PROMPT_EXTRACT_TITLE = "PROMPT_EXTRACT_TITLE"; //$NON-NLS-1$
  public static final String ERR_CON_LIST_EMPTY_UNINSTALL = "ERR_CON_LIST_EMPTY_UNINSTALL"; //$NON-NLS-1$
  public static final String ERR_DB_SERVICNAME_SID = "ERR_DB_SERVICNAME_SID"; //$NON-NLS-1$
  public static final String DESCRIP_REDIRECT_OPTION = "DESCRIP_REDIRECT_OPTION"; //$NON-NLS-1$
  public static final String PROMPT_INSTALL_CONN_TYPE = "PROMPT_INSTALL_CONN_TYPE"; //$NON-NLS-1$
  public static final String INSTALL_SUBTITLE = "INSTALL_SUBTITLE"; //$NON-NLS-1$
  public static final String PROMPT_CON_UPGRADE_NO = "PROMPT_CON_UPGRADE_NO"; //$NON-NLS-1$
  public static final String DESCRIP_SCHEMA_TABLESPACE_OPTION = "DESCRIP_SCHEMA_TABLESPACE_OPTION"; //$NON-NLS-1$
  public static final String DESCRIP_HERE_DOC_OPTION = "DESCRIP_HERE_DOC_OPTION"; //$NON-NLS-1$
  public static final String PROMPT_CON_INSTALL_NO = "PROMPT_CON_INSTALL_NO"; //$NON-NLS-1$
  /**
   * The base name is resolved with this class's class loader, so the properties files must be on
   * that loader's path in this package. Because this is a compile-time constant, its value is
   * already available when INSTANCE is built in the next static initializer, whatever the
   * declaration order.
   */
  private static final String BUNDLE_NAME = "oracle.dbtools.installer.cli.InstallCommandLineMessages"; //$NON-NLS-1$

  /**
   * Created during class initialization, so the bundle is loaded the first time any static method
   * here is used. If getBundle throws MissingResourceException because the base name cannot be
   * found, that error escapes class initialization, and every later use of the class fails.
   */
  private static final InstallCommandLineMessages INSTANCE = new InstallCommandLineMessages();

  /**
   * Resolved once with the default locale in effect when the class is initialized. A later
   * Locale.setDefault does not change the text returned by getString, format or getInteger; only
   * getBundle(Locale) performs a new lookup.
   */
  private final ResourceBundle m_bundle =
      ResourceBundle.getBundle(BUNDLE_NAME,Locale.getDefault(),InstallCommandLineMessages.class.getClassLoader());

  /**
   * Private, so INSTANCE is the only object and the bundle is loaded only once.
   */
  private InstallCommandLineMessages() {
  }

  /**
   * Create a TranslatableMessage from a message id
   * @param messageId messageid.
   * @param arguments arguments.
   */
  public static TranslatableMessage from(String messageId, Object... arguments) {
      // Builds a deferred message rather than resolving text now. It passes this class, the key,
      // an empty string and the arguments unchanged to the TranslatableMessage constructor.
      // Whether the key exists is not checked here.
      return new TranslatableMessage(InstallCommandLineMessages.class, messageId, "", arguments);
  }
  /**
   * Create a TranslatableMessage from a message id
   * @param messageId message id.
   */
  public static TranslatableMessage from(String messageId) {
      // The explicit empty array makes the call bind to the varargs overload. Writing
      // from(messageId) would bind to this same one-argument method, because it is the more
      // specific match, and it would recurse without end.
      return from(messageId,new Object[0]);
  }

  /**
   * A null key is not caught. ResourceBundle.getString throws NullPointerException for it, and
   * only MissingResourceException is handled below.
   */
  protected String getStringImpl(String key) {
    try {
      return m_bundle.getString(key);
    } catch (MissingResourceException e) {
      // The char '!' plus a String concatenates to a String, so key FOO absent from the bundle
      // yields "!FOO!". Output stays readable and the missing entry is easy to spot.
      return '!' + key + '!';
    }
  }
  /**
   * Static entry point that uses the bundle loaded for the default locale at class initialization.
   */
  public static String getString(String key) {
      return INSTANCE.getStringImpl(key);
  }
  /**
   * Same result as getString: a pure alias with no extra handling.
   */
  public static String get(String key) {
      return getString(key);
  }

  /**
   * The bundle text is treated as a MessageFormat pattern. With a pattern such as "Folder {0}
   * created" and argument "/tmp", the result is "Folder /tmp created". Single quotes in the
   * pattern act as escapes, so literal apostrophes must be doubled in the bundle. Placeholders
   * without a matching argument are left as written.
   */
  protected String formatImpl(String key, Object... arguments) {
    try {
      // Only a missing key is caught. A malformed pattern makes MessageFormat throw
      // IllegalArgumentException, which reaches the caller.
      return MessageFormat.format(m_bundle.getString(key),arguments);
    } catch (MissingResourceException e) {
      // Returns the same marker as getStringImpl, and the arguments are dropped. A missing key
      // therefore looks identical whether it was fetched plainly or formatted.
      return '!' + key + '!';
    }
  }
  /**
   * Static entry point that forwards the varargs array as it is, so calling format(key) with no
   * arguments returns the pattern after MessageFormat processing. Doubled quotes collapse, which
   * getString would leave untouched.
   */
  static public String format(String key, Object... arguments) {
      return INSTANCE.formatImpl(key, arguments);
  }

  /**
   * Final, so the letter rule below cannot be overridden. The value comes through getStringImpl,
   * so a missing key produces "!KEY!". That text is not one letter and not numeric, so
   * Integer.valueOf throws NumberFormatException. An empty value also throws.
   */
  public final Integer getIntegerImpl(String key) {
    String s = getStringImpl(key);
    // A single letter maps to its character code.
    if(s.length()==1 && Character.isLetter(s.charAt(0))) {
        // charAt returns a char, which widens to int here, so the value "Y" gives 89.
        // Character.isLetter also accepts non-ASCII letters, whose code points are returned the
        // same way.
        return Integer.valueOf(s.charAt(0));
    }
    else return Integer.valueOf(s);
  }
  /**
   * Static entry point. Unlike getString and format, it can throw, so callers that read integers
   * must have the key present with a valid value.
   */
  public static Integer getInteger(String key) {
    return INSTANCE.getIntegerImpl(key);
  }
  /**
   * Performs a new lookup each call, relying on ResourceBundle's own caching, and uses this
   * class's class loader like the cached bundle does. A null locale falls back to the current
   * default locale, which may differ from the one used when m_bundle was loaded.
   */
  public static ResourceBundle getBundle(Locale locale) {
    return ResourceBundle.getBundle(BUNDLE_NAME, locale==null?Locale.getDefault():locale,InstallCommandLineMessages.class.getClassLoader());
  }
  public static ResourceBundle getBundle() {
    // Returns the same bundle object that getString, format and getInteger read, fixed to the
    // locale chosen at class initialization.
    return INSTANCE.m_bundle;
  }
}
