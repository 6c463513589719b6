package oracle.dbtools.http;

/**
 * HTTP Headers used by PL/SQL, ORDS and other packages
 * 
 * To simplify matching header names in lists, we have the expectation here that
 * it is not valid to send multiple Content-Type, etc., headers in a single request
 * or response, so rather than a hashed list for matches (challenging in CharSeq 
 * implementations) and a list for multi-values, it's semantically best to have a
 * flag indicating whether the header may have multiple values.
*/
public enum HttpHeader implements CharSequence {		
	ACCEPT("Accept", true),
	ACCEPT_CHARSET("Accept-Charset", false),
	ACCEPT_ENCODING("Accept-Encoding", false),
	ACCEPT_LANGUAGE("Accept-Language", true),
	ALLOW("Allow", true),
	AUTHORIZATION("Authorization", false),
	CONTENT_DISPOSITION("Content-Disposition", false),
	CONTENT_LANGUAGE("Content-Language", true),
	CONTENT_LENGTH("Content-Length", false),
	CONTENT_LOCATION("Content-Location", false),
	CONTENT_TYPE("Content-Type", false),
	COOKIE("Cookie", true),
	ETAG("ETag", false),
	IF_MATCH("If-Match", false),
	IF_MODIFIED_SINCE("If-Modified-Since", false),
	IF_NONE_MATCH("If-None-Match", false),
	LAST_MODIFIED("Last-Modified", false),
	LOCATION("Location", false),
	/**
	 * The constant is spelled REFERRER, but the header text keeps HTTP's own "Referer" spelling.
	 */
	REFERRER("Referer", false),
	SERVER("Server", true),
	SET_COOKIE("Set-Cookie", true),
	VARY("Vary", true),
	WWW_AUTHENTICATE("WWW-Authenticate", true),
	WARNING("Warning", true),
	DATE("Date", false),	
	CACHE_CONTROL("Cache-Control", false),
	EXPIRES("Expires", false),
	USER_AGENT("User-Agent", false),
	ORIGIN("Origin", false);
	
	private final String text;
	private final boolean multipleValues;
	
	HttpHeader(final String text, final boolean multipleValues) {
		this.text = text;
		this.multipleValues = multipleValues;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.CharSequence#charAt(int)
	 */
	@Override
	public char charAt(int index) {
		return text().charAt(index);
	}
	
	/* (non-Javadoc)
	 * @see java.lang.CharSequence#length()
	 */
	@Override
	public int length() {
		return text().length();
	}

	/**
	 * Throws NullPointerException when name is null.
	 */
	public boolean matches(final CharSequence name) {
		return text().equalsIgnoreCase(name.toString());
	}
	
	/* (non-Javadoc)
	 * @see java.lang.CharSequence#subSequence(int, int)
	 */
	@Override
	public CharSequence subSequence(int start, int end) {
		return text().subSequence(start, end);
	}
	
	/**
	 * Returns the header name.
	 * 
	 * @return The header name
	 */
	public String text() {
		return text;
	}

	/**
	 * Returns the header name as a string.
	 * 
	 * 	 @return The header name as a string
	 */
	public String toString() {
		return text();
	}

	/**
	 * Determines whether the header may have multiple values.  This is a filter 
	 * intended to alleviate the need to find all occurrences.
	 * 
	 * @return true, if the defined header given its configuration and standards can have more than one value; otherwise false
	 */
	public boolean multipleValues() {
		return this.multipleValues;
	}
}
