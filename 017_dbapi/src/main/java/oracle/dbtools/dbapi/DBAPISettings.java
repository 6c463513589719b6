package oracle.dbtools.dbapi;

import javax.inject.Named;

import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/*
 * Only private static configuration settings should be defined in this class. 
 * Public configuration property names are defined in DBAPIConstants.
 */

@SuppressWarnings("unused")
public abstract class DBAPISettings {
  /**
   * Published under the enabled property name. It defaults to false, so the feature stays off
   * unless configured, and its description comes from the bundle.
   */
  @Provides  
  @Named (DBAPIConstants.ENABLED_PROPERTY)
  private static final ConfigurationSetting _DBAPI_ENABLED = ConfigurationSetting.setting(
      false, 
      DBAPIMessages.from(DBAPIMessages.DescripFeatureDBAPI));	 
  
  /**
   * Defaults to false, so management services are not disabled unless configured.
   */
  @Named (DBAPIConstants.DISABLE_MGMT_SRV_PROPERTY_NAME) 
  private static final ConfigurationSetting _DISABLE_MGMT_SRV = ConfigurationSetting.setting(false);       

}
