package oracle.dbtools.conf;

import javax.inject.Named;

import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Settings for configuration module.
 */
@Provides
public abstract class ConfSettings {

	/** Use wallet. */
	public static final String USE_WALLET = "conf.use.wallet";

	/**
	 * Binds the setting to the public key, so readers find it by USE_WALLET. It defaults to false
	 * and can be changed globally.
	 */
	@Named(USE_WALLET)
	private static final ConfigurationSetting _USE_WALLET = ConfigurationSetting.setting(false) //
			.modify().global(true).build();

	/** Not instantiatable. */
	private ConfSettings() {

		/* don't instantiate this value */
	}
}
