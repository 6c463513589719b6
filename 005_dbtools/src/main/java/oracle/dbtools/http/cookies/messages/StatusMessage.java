package oracle.dbtools.http.cookies.messages;

import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * A status message carried to a later request in a cookie, holding the bundle class, message id
 * and parameters so the text can be translated for that request's locales.
 */
public interface StatusMessage extends Translatable {
	
	/* Types. */
	enum StatusType {
		INFO,
		WARN,
		ERROR,
		SUCCESS
	}
	
	/**
	 * The message type.
	 * 
	 * @return The type.
	 */
	StatusType type();
	
	/**
	 * Create a new cookie with the status message.
	 * <p>
	 * This method serializes the message along with its type and translatable message.
	 * The client can unserialize this cookie to display the message.
	 * 
	 * @param response The response.
	 * @param cookie The cookie name. 
	 */
	void add(HttpServletResponse response, String cookie);

}
