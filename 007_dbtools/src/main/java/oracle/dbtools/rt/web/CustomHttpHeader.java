package oracle.dbtools.rt.web;

/**
 * Header names exposed as CharSequence so they can be passed wherever a header name is accepted.
 */
public enum CustomHttpHeader implements CharSequence {
	/** The APEX session identifier as displayed in the cookie. */
	APEX_SESSION("Apex-Session"),
	/** The reason for the error. */
	ERROR_REASON("Error-Reason"),
	/** Control framing. */
	FRAME_OPTIONS("X-Frame-Options"),
	/** Standard Content Formatting rules. */
	ACCEPT_FORMATTING("Accept-Formatting"),
	;
	
	@Override
	public char charAt(final int index) {
		return text().charAt(index);
	}
	@Override
	public int length() {
		return text().length();
	}
	/**
	 * Header names compare case-insensitively; name must not be null.
	 */
	public boolean matches(final CharSequence name) {
		return text().equalsIgnoreCase(name.toString());
	}
	@Override
	public CharSequence subSequence(final int start, final int end) {
		return text().subSequence(start, end);
	}
	public String text() {
		return text;
	}
	public String toString() {
		return text();
	}
	private CustomHttpHeader(final String text) {
		this.text = text;
	}
	private final String text;
}
