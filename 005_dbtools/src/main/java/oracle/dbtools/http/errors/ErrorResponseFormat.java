package oracle.dbtools.http.errors;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.headers.QualityValuesParser;
import oracle.dbtools.common.mime.ContentType;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.http.HttpHeader;

/**
 * Perform content negotiation to determine the response type
 */
public enum ErrorResponseFormat
{
	AUTO,
	HTML,
	JSON;
	
	/**
	 * Header sent by XMLHttpRequest style clients
	 */
	private static final String X_REQUESTED_WITH = "X-Requested-With";
	
	/**
	 * User agent which implies that the request should be completed for cURL
	 */
	private static final String CURL_USER_AGENT = "curl";
	/**
	 * Parser for q based accept headers
	 */
	private static final QualityValuesParser<ContentType> ACCEPT_PARSER = new QualityValuesParser<>(ContentType::contentType);
	
	
	/**
	 * Choose the error response type based on semantic information from the request
	 * @param request
	 * @return
	 */
	public ErrorResponseFormat choose(HttpServletRequest request)
	{
		// HTML and JSON are fixed choices; only AUTO negotiates from the request.
		switch (this) {
		case HTML:
			return HTML;
		case JSON:
			return JSON;
		default:
			
			// The the list of ordered of accept headers
			Iterable<ContentType> preferredContentType = ACCEPT_PARSER.ordered(acceptHeaders(request));
	
			// Accept entries are visited in preference order and the first HTML or JSON match
			// wins.
			for (ContentType contentType : preferredContentType) {
				if (contentType.matches(ContentTypes.HTML)) {
					// HTML is the preference so use an HTML Response
					return HTML;
				}
				else if (contentType.matches(ContentTypes.JSON) || 
						contentType.matches(ContentTypes.ANY_JSON_SUFFIX)) {
					// JSON is the preference so use a JSON Response
					return JSON;
				}
			}
			
			// No Accept header information has been passed so infer preference from other factors of the request
			// There is no Origin header
			if (request.getHeader("Origin") == null && 
					// There is no X-Requested-With header
					request.getHeader(X_REQUESTED_WITH) == null) {
				
				// Not from a XMLHttpRequest
				String userAgent = request.getHeader(HttpHeader.USER_AGENT.text());
				
				// Serve HTML when a user agent is present and it is not curl, otherwise return json
				if (userAgent != null && !userAgent.contains(CURL_USER_AGENT)) {					
					// A browser-like user agent with no Origin or X-Requested-With header gets
					// HTML.
					return HTML;
				} 
				// A missing user agent or one containing "curl" gets JSON.
				return JSON;
			}
			
			// Requests carrying Origin or X-Requested-With are treated as script clients and get
			// JSON.
			return JSON;
		}
	}
	
	
	private Iterable<String> acceptHeaders(HttpServletRequest request)
	{
		@SuppressWarnings("unchecked")
		Enumeration<String> values = request.getHeaders(HttpHeader.ACCEPT.text());
		return Iterables.iterable(values);
	}
}
