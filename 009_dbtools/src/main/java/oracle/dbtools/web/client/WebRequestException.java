package oracle.dbtools.web.client;

import java.io.IOException;

/**
 * A request that failed, with the response when there was one.
 */
public class WebRequestException extends IOException {

	public WebRequestException(final String message, final WebRequest request) {
		super(message);
		this.response = null;
	}

	public WebRequestException(final String message, final WebResponse response) {
		super(message);
		// Transient, so a deserialized exception carries no response.
		this.response = response;
	}

	public WebResponse response() {
		return response;
	}

	private final transient WebResponse response;

	private static final long serialVersionUID = 1L;
}
