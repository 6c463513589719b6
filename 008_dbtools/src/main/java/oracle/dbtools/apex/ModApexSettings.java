/*
 * Declares the keys of the PL/SQL gateway's settings as public string constants and, for each key,
 * a private static field holding a ConfigurationSetting built with that setting's default. The
 * field's @Named annotation reuses the constant, so each key and its default sit together. Three
 * settings (fileupload.max, procedure.postProcess, procedure.preProcess) are built with no value
 * at all, and the request validation function carries only a description.
 */
package oracle.dbtools.apex;

import java.util.concurrent.TimeUnit;

import javax.inject.Named;

import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The settings the PL/SQL gateway reads, with their defaults.
 */
@Provides
public abstract class ModApexSettings {

  /**
   * Other code may refer to these keys by the constants or by their literal text;
   * ValidatedProceduresCache injects "cache.maxOWAProcedures" as text, so changing a value here
   * detaches that injection.
   */
  public static final String CACHE_EXPIRE_AFTER_ACCESS_OWA_JDBC_URL = "cache.expireAfterAccessOWAJDBCURL";
  public static final String CACHE_MAX_OWA_JDBC_URL                 = "cache.maxOWAJDBCURL";
  public static final String CACHE_MAX_OWA_PROCEDURES               = "cache.maxOWAProcedures";
  public static final String DEBUG_DEBUGGER                         = "debug.debugger";
  public static final String ERROR_KEEP_ERROR_MESSAGES              = "error.keepErrorMessages";
  public static final String FILEUPLOAD_MAX                         = "fileupload.max";
  public static final String LOG_LOGGING                            = "log.logging";
  public static final String MISC_DEFAULT_PAGE                      = "misc.defaultPage";
  public static final String PROCEDURE_POST_PROCESS                 = "procedure.postProcess";
  public static final String PROCEDURE_PRE_PROCESS                  = "procedure.preProcess";
  public static final String SECURITY_DISABLE_DEFAULT_EXCLUSION_LIST = "security.disableDefaultExclusionList";
  public static final String SECURITY_REQUEST_VALIDATION_FUNCTION   = "security.requestValidationFunction";
  public static final String STATUS_STATISTICS                      = "status.statistics";

  /**
   * How long the procedure cache of a JDBC URL stays after its last use.
   */
  public static final TimeDuration _DEFAULT_EXPIRE_AFTER_ACCESS_OWA_JDBC_URL_CACHE = new TimeDuration( 1, TimeUnit.HOURS );

  /**
   * The default comes from the public constant above, so code outside the settings can use the
   * same one-hour duration.
   */
  @Named( CACHE_EXPIRE_AFTER_ACCESS_OWA_JDBC_URL )
  private static final ConfigurationSetting _CACHE_EXPIRE_AFTER_ACCESS_OWA_JDBC_URL = ConfigurationSetting.setting( _DEFAULT_EXPIRE_AFTER_ACCESS_OWA_JDBC_URL_CACHE );
  /**
   * Default of 10000 entries.
   */
  @Named( CACHE_MAX_OWA_JDBC_URL )
  private static final ConfigurationSetting _CACHE_MAX_OWA_JDBC_URL = ConfigurationSetting.setting( 10000 );
  /**
   * Default of 1000; this value becomes the maximum entry count of the validated procedures cache.
   */
  @Named( CACHE_MAX_OWA_PROCEDURES )
  private static final ConfigurationSetting _CACHE_MAX_OWA_PROCEDURES = ConfigurationSetting.setting( 1000 );
  /**
   * This and the other boolean settings here (error messages, logging, default exclusion list,
   * statistics) all default to false.
   */
  @Named( DEBUG_DEBUGGER )
  private static final ConfigurationSetting _DEBUG_DEBUGGER = ConfigurationSetting.setting( false );
  @Named( ERROR_KEEP_ERROR_MESSAGES )
  private static final ConfigurationSetting _ERROR_KEEP_ERROR_MESSAGES = ConfigurationSetting.setting( false );
  /**
   * Built with no default value.
   */
  @Named( FILEUPLOAD_MAX )
  private static final ConfigurationSetting _FILEUPLOAD_MAX = ConfigurationSetting.setting( ).build( );
  @Named( LOG_LOGGING )
  private static final ConfigurationSetting _LOG_LOGGING = ConfigurationSetting.setting( false );
  /**
   * Default page "apex"; besides the validation function, this is the only setting here that
   * carries a description.
   */
  @Named( MISC_DEFAULT_PAGE )
  private static final ConfigurationSetting _MISC_DEFAULT_PAGE = ConfigurationSetting.setting( "apex", ApexMessages.from( ApexMessages.MISC_DEFAULTPAGE_DESCRIPTION ) );
  @Named( PROCEDURE_POST_PROCESS )
  private static final ConfigurationSetting _PROCEDURE_POST_PROCESS = ConfigurationSetting.setting( ).build( );
  @Named( PROCEDURE_PRE_PROCESS )
  private static final ConfigurationSetting _PROCEDURE_PRE_PROCESS = ConfigurationSetting.setting( ).build( );
  @Named( SECURITY_DISABLE_DEFAULT_EXCLUSION_LIST )
  private static final ConfigurationSetting _SECURITY_DISABLE_DEFAULT_EXCLUSION_LIST = ConfigurationSetting.setting( false );
  /**
   * No default value; ValidatedProceduresCache places the configured name into PL/SQL text, calls
   * it with the procedure name and expects a boolean back.
   */
  @Named( SECURITY_REQUEST_VALIDATION_FUNCTION )
  private static final ConfigurationSetting _SECURITY_REQUEST_VALIDATION_FUNCTION = ConfigurationSetting.setting( ).description( ApexMessages.from( ApexMessages.VALIDATION_FUNCTION_DESCRIPION ) ).build( );
  @Named( STATUS_STATISTICS )
  private static final ConfigurationSetting _STATUS_STATISTICS = ConfigurationSetting.setting( false );

}
