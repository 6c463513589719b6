/*
 * WebRequestException for failed configuration fetches. One public constructor builds its message
 * from the HTTP status, giving "...got HTTP status code: 500". The other uses a
 * SocketTimeoutException's message for a request that got no response. The package-private
 * constructor takes a ready message, and RemoteConfigurationAuthenticationException uses it.
 */
package oracle.dbtools.conf.remote;

import java.net.SocketTimeoutException;

import oracle.dbtools.web.client.WebRequest;
import oracle.dbtools.web.client.WebRequestException;
import oracle.dbtools.web.client.WebResponse;

public class RemoteConfigurationException  extends WebRequestException{

	private static final long serialVersionUID = -4171200205664242083L;

	RemoteConfigurationException(final String message, final WebResponse response) {
		super(message, response);
	}

	public RemoteConfigurationException(final WebResponse response) {
		super(message(response), response);
	}
	public RemoteConfigurationException(final WebRequest response, SocketTimeoutException e) {
		super(message(response, e), response);
	}
	private static String message(final WebRequest response, SocketTimeoutException e) {
		return "Failed to connect with configuration server, got a SocketTimeoutException: " + e.getMessage();
	}
	private static String message(final WebResponse response) {
		return "Failed to connect with configuration server, got HTTP status code: " + response.status();
	}

}
