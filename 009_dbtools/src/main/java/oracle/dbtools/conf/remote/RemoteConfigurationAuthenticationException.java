package oracle.dbtools.conf.remote;

import java.net.URI;

import oracle.dbtools.web.client.WebResponse;

/**
 * Raised for 401 and 403 responses; the message names the configuration URI that was requested.
 */
public class RemoteConfigurationAuthenticationException extends RemoteConfigurationException {

	private static final long serialVersionUID = -4615853034238625856L;

	RemoteConfigurationAuthenticationException(final WebResponse response) {
		super(message(response), response);
	}

	private static String message(final WebResponse response) {
		final URI configurationUri = response.request().requestUri();
		
		return "Failed to authenticate with configuration server: " + configurationUri.toASCIIString();
	}

}
