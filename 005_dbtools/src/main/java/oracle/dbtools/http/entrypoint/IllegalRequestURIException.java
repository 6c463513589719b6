/*
 * Bad-request error for a request URI with illegal characters, raised at AUDIT with a "url"
 * reason. from builds a URISyntaxException cause, which throws NullPointerException on a null
 * input or message, and IllegalArgumentException on an index below -1.
 */
package oracle.dbtools.http.entrypoint;

import java.net.URISyntaxException;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.http.HttpMessages;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;

class IllegalRequestURIException extends BadRequestException {
	private static final long serialVersionUID = -285664697893456601L;

	private IllegalRequestURIException(String input, String msg, int index) {
		super(AUDIT, new URISyntaxException(input, msg, index),
				Reason.reason("url", new TranslatableMessage(HttpMessages.class, "IllegalCharacters", "", new Object[0])));
	}

	static IllegalRequestURIException from(String input, String msg, int index) {
		return new IllegalRequestURIException(input, msg, index);
	}
}
