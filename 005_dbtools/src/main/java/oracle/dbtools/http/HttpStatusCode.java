package oracle.dbtools.http;

import java.util.HashMap;
import java.util.Map;

/**
 * HTTP status codes and their standard reason phrases.
 */
public final class HttpStatusCode {

	private HttpStatusCode() {
	}

	/**
	 * True for client (4xx) and server (5xx) error codes.
	 */
	public static boolean isError(int statusCode) {
		// Any code of 400 or above counts, including unlisted codes and codes above 599. Nothing
		// below 400 does.
		return statusCode >= 400;
	}

	/**
	 * The reason phrase of a status code, e.g. "Not Found" for 404, or null if the code is unknown.
	 */
	public static String message(int statusCode) {
		// Returns null for any code not added below. ResponseRenderer falls back to "Error" in
		// that case.
		return MESSAGES.get(statusCode);
	}

	/**
	 * Parses the code from a status line value such as "404" or "404 Not Found".
	 * 
	 * @throws NumberFormatException if the value does not start with a number.
	 */
	public static int statusCode(String value) {
		// Trimming first lets " 404 " parse. A null value throws NullPointerException, not
		// NumberFormatException.
		final String text = value.trim();
		final int space = text.indexOf(' ');
		// Only the text before the first space is parsed, so "404 Not Found" gives 404. A tab
		// separator, as in "404\tNot Found", fails to parse.
		return Integer.parseInt(space < 0 ? text : text.substring(0, space));
	}

	/**
	 * This must stay above the static block. Static initializers run in text order, so add() would
	 * otherwise find a null map.
	 */
	private static final Map<Integer, String> MESSAGES = new HashMap<>();

	private static void add(int code, String message) {
		MESSAGES.put(code, message);
	}

	static {
		add(100, "Continue");
		add(101, "Switching Protocols");
		add(200, "OK");
		add(201, "Created");
		add(202, "Accepted");
		add(203, "Non-Authoritative Information");
		add(204, "No Content");
		add(205, "Reset Content");
		add(206, "Partial Content");
		add(207, "Multi-Status");
		add(300, "Multiple Choices");
		add(301, "Moved Permanently");
		add(302, "Found");
		add(303, "See Other");
		add(304, "Not Modified");
		add(305, "Use Proxy");
		add(307, "Temporary Redirect");
		add(308, "Permanent Redirect");
		add(400, "Bad Request");
		add(401, "Unauthorized");
		add(402, "Payment Required");
		add(403, "Forbidden");
		add(404, "Not Found");
		add(405, "Method Not Allowed");
		add(406, "Not Acceptable");
		add(407, "Proxy Authentication Required");
		add(408, "Request Timeout");
		add(409, "Conflict");
		add(410, "Gone");
		add(411, "Length Required");
		add(412, "Precondition Failed");
		add(413, "Payload Too Large");
		add(414, "URI Too Long");
		add(415, "Unsupported Media Type");
		add(416, "Range Not Satisfiable");
		add(417, "Expectation Failed");
		add(422, "Unprocessable Entity");
		add(428, "Precondition Required");
		add(429, "Too Many Requests");
		add(431, "Request Header Fields Too Large");
		add(500, "Internal Server Error");
		add(501, "Not Implemented");
		add(502, "Bad Gateway");
		add(503, "Service Unavailable");
		add(504, "Gateway Timeout");
		add(505, "HTTP Version Not Supported");
	}
}
