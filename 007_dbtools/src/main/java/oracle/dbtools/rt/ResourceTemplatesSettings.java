/*
 * Declares configuration keys for resource templates. The enable flag is injected into the servlet
 * by name. Three role-list settings register their defaults through @Named static
 * ConfigurationSetting fields.
 */
package oracle.dbtools.rt;

import javax.inject.Named;

import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.rt.csv.CommaSeparatedValues;

@Provides
public abstract class ResourceTemplatesSettings {
  /**
   * This key is only a name here; no default setting for it is declared in this class.
   */
  public static final String RESOURCE_TEMPLATES_ENABLED = "resource.templates.enabled";

  public static final String APEX_ADMINISTRATOR_DEFAULT_ROLES = "apex.security.administrator.roles";
  public static final String APEX_DEVELOPER_DEFAULT_ROLES = "apex.security.developer.roles";
  public static final String APEX_USER_DEFAULT_ROLES = "apex.security.user.roles";

  /**
   * The administrator and developer defaults are the same two role names, joined into one
   * comma-separated value by CommaSeparatedValues.
   */
  @Named(APEX_ADMINISTRATOR_DEFAULT_ROLES)
  private static final ConfigurationSetting _APEX_ADMINISTRATOR_DEFAULT_ROLES = ConfigurationSetting.setting(CommaSeparatedValues.string( "SQL Developer", "OAuth Client Developer"));

  @Named(APEX_DEVELOPER_DEFAULT_ROLES)
  private static final ConfigurationSetting _APEX_DEVELOPER_DEFAULT_ROLES = ConfigurationSetting.setting(CommaSeparatedValues.string( "SQL Developer", "OAuth Client Developer"));

  /**
   * The user role setting defaults to an empty string rather than to a comma-separated list.
   */
  @Named(APEX_USER_DEFAULT_ROLES)
  private static final ConfigurationSetting _APEX_USER_DEFAULT_ROLES = ConfigurationSetting.setting("");
}
