package oracle.dbtools.http;

import javax.inject.Named;

import oracle.dbtools.http.errors.ErrorResponseFormat;
import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Defines the user settings that the HTTP runtime requires.
 */
@Provides
public abstract class HttpSettings {

	/**
	 * Whether error responses show the error's detail and stack trace.
	 */
	@Named("debug.printDebugToScreen")
	private static final ConfigurationSetting _PRINT_DEBUG_TO_SCREEN = ConfigurationSetting.setting(Boolean.FALSE);

	/**
	 * The format of error responses: HTML, JSON, or AUTO to choose by the request.
	 */
	@Named("error.responseFormat")
	private static final ConfigurationSetting _ERROR_RESPONSE_FORMAT = ConfigurationSetting.setting(ErrorResponseFormat.AUTO);

	/**
	 * Whether requests must come over HTTPS.
	 */
	@Named("security.forceHTTPS")
	private static final ConfigurationSetting _FORCE_HTTPS = ConfigurationSetting.setting(Boolean.FALSE);
}
