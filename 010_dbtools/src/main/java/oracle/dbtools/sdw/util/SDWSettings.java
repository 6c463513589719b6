/*
 * Registers two boolean configuration settings, both false by default, under the names in the
 * public constants. The install classes use the same constants as keys in the settings maps they
 * build.
 */
package oracle.dbtools.sdw.util;

import javax.inject.Named;

import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.sdw.installer.SDWInstallMessages;

@Provides
public abstract class SDWSettings {

	public static final String FEATURE_SDW = "feature.sdw";
	public static final String REST_ENABLED_SQL = "restEnabledSql.active";

	@Named(FEATURE_SDW)
	private static final ConfigurationSetting _FEATURE_SDW = ConfigurationSetting.setting( false, SDWInstallMessages.from("DESCRIP_FEATURE_SDW"));
	
	@Named(REST_ENABLED_SQL)
	private static final ConfigurationSetting _REST_ENABLED_SQL = ConfigurationSetting.setting( false, SDWInstallMessages.from("DESCRIP_FEATURE_RESTENABLE_SQL"));

}
