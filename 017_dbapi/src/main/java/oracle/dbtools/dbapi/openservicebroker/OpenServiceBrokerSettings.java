/*
 * Declares the feature.openservicebroker.exclude setting, which defaults to false and is injected
 * into the servlet as its excludePool argument.
 */
package oracle.dbtools.dbapi.openservicebroker;

import javax.inject.Named;

import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides
public abstract class OpenServiceBrokerSettings {
	public final static String EXCLUDE = "feature.openservicebroker.exclude";
	@Named(EXCLUDE)
	private static final ConfigurationSetting _EXCLUDE = ConfigurationSetting.setting(false);
}
