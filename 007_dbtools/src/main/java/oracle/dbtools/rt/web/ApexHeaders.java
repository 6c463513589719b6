package oracle.dbtools.rt.web;

/**
 * Names of X-APEX- request and response headers.
 */
public interface ApexHeaders {
	/** An authenticated user. */
	static final String USER = ApexHeaders._PREFIX + "USER";
	/** The remote IP address. */
	static final String REMOTE_ADDR = ApexHeaders._PREFIX + "REMOTE-ADDRESS";
	/** When forwarding messages to an internal resource implementation, forward the changed URL. */
	static final String FORWARD = ApexHeaders._PREFIX + "FORWARD";
	/** When forwarding messages to an internal resource implementation, forward the changed method. */
	static final String METHOD = ApexHeaders._PREFIX + "METHOD";
	/** The path of the request. */
	static final String PATH = ApexHeaders._PREFIX + "PATH";
	/** The root path of the application relative to the context root. */
	static final String BASE = ApexHeaders._PREFIX + "BASE";
	/** 
	 * Expected content type for the response. 
     * Such as [text/html], [application/json], [text/plain] or [text/csv]
	 */
	static final String PREFERRED_CONTENT_TYPE = ApexHeaders._PREFIX + "PREFERRED-CONTENT-TYPE";
	/** The default charset for the response. */
	static final String CHARSET = ApexHeaders._PREFIX + "CHARSET";
	/** For paginated responses, the page size. */
	static final String PAGE_SIZE = ApexHeaders._PREFIX + "PAGE-SIZE";
	/** For paginated responses, the page offset. */
	static final String PAGE_OFFSET = ApexHeaders._PREFIX + "PAGE-OFFSET";
	/** For resource responses, the HTTP status code. */
	static final String STATUS_CODE = ApexHeaders._PREFIX + "STATUS-CODE";
	/** True if the resource is public. */
	static final String PUBLIC_RESOURCE = ApexHeaders._PREFIX + "PUBLIC";
	/** 
	 * Defines a JSONPath query to filter the collection of records which use
	 * this resource.
	 */
	static final String QUERY_FILTER = ApexHeaders._PREFIX + "QUERY_FILTER";
	
	/**
	 * Declared after its users; the constants still resolve because each is a compile-time
	 * constant string.
	 */
	static final String _PREFIX = "X-APEX-";
	/** Readable set of headers we support. */
	static final String[] ALL = {
		BASE, CHARSET, FORWARD, METHOD, PATH, PREFERRED_CONTENT_TYPE, PAGE_OFFSET, PAGE_SIZE, PUBLIC_RESOURCE,
		REMOTE_ADDR, STATUS_CODE, USER 
	};
}
