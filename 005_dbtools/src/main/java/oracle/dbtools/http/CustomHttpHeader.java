package oracle.dbtools.http;

/**
 * Header names not covered by HttpHeader; matching is case-insensitive, as HTTP header names are.
 */
public enum CustomHttpHeader implements CharSequence {
	APEX_SESSION("Apex-Session"),
	ECID("Entity-Context-ID"),
	ERROR_REASON("Error-Reason"),
	FRAME_OPTIONS("X-Frame-Options"),
	ACCEPT_FORMATTING("Accept-Formatting");
	
	private final String text;
	
	
	CustomHttpHeader(final String text) {
		this.text = text;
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

	public boolean matches(final CharSequence name) {
		// Throws NullPointerException when name is null.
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
}
