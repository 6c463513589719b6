package oracle.dbtools.http.cookies.messages;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Creates status messages, reads them back from a request cookie and clears them, so a message
 * written on one response can be shown on the next request.
 */
public interface StatusMessages {
	
	/**
	 * Create a message.
	 * 
	 * @param type The type of the message
	 * @param messageClass The message bundle class
	 * @param messageId The message id
	 * @param parameters The parameters
	 * 
	 * @return A new status message.
	 */
	public StatusMessage message(final StatusMessage.StatusType type, final Class<?> messageClass, final String messageId, final String... parameters);
	
	/**
	 * Obtain a status message from a request.
	 * <p>
	 * The cookie presented in the request should have been generated a message previous request.
	 * 
	 * @param request The request containing the message cookie.
	 * @param cookie The cookie name.
	 * 
	 * @return The status message from the request or <code>null</code> if absent or invalid.
	 */
	public StatusMessage message(HttpServletRequest request, String cookie);
	
	/**
	 * Clear the status message stored in the specified cookie.
	 * 
	 * @param request
	 * @param response
	 * @param cookie
	 */
	public void clear(HttpServletRequest request, HttpServletResponse response, String cookie);

}
