package oracle.dbtools.http.transport;

import javax.inject.Inject;
import javax.inject.Named;

import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Whether requests that must come over a secure transport are checked to do so (the setting
 * {@value #VERIFY_SSL}, on unless configured otherwise).
 */
@Provides
public class TransportValidation {

	public static final String VERIFY_SSL = "security.verifySSL";

	@Inject
	public TransportValidation(@Named(VERIFY_SSL) final boolean verifyTransport) {
		this.verifyTransport = verifyTransport;
	}

	public boolean verifyTransport() {
		return verifyTransport;
	}

	private final boolean verifyTransport;

	/**
	 * Declares that setting with a default of TRUE, so verification stays on unless configured
	 * false.
	 */
	@Named(VERIFY_SSL)
	private static final ConfigurationSetting _VERIFY_SSL = ConfigurationSetting.setting(Boolean.TRUE);
}
