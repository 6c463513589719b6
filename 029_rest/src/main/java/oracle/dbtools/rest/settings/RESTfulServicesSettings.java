package oracle.dbtools.rest.settings;

import javax.inject.Named;

import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides
public abstract class RESTfulServicesSettings {

  /**
   * Configuration key naming the pre-hook procedure for REST requests, and the name the setting
   * below is bound under.
   */
  public static final String REST_PRE_HOOK = "procedure.rest.preHook";

  @Named(REST_PRE_HOOK)
  private static final ConfigurationSetting _REST_PRE_HOOK = ConfigurationSetting.setting()
      .build();

  /**
   * Whether the PL/SQL web toolkit calls made for REST requests are logged, by default not.
   */
  @Named("owa.trace.sql")
  private static final ConfigurationSetting _OWA_TRACE_SQL = ConfigurationSetting.setting(false);

}
