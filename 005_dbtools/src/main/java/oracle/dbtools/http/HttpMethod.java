package oracle.dbtools.http;

import javax.servlet.http.HttpServletRequest;

public enum HttpMethod implements CharSequence {
	DELETE("DELETE"),
	GET("GET"),
	HEAD("HEAD"),
	OPTIONS("OPTIONS"),
	POST("POST"),
	PUT("PUT"),
	PATCH("PATCH");

	private final String method;

	HttpMethod(final String method) {
		this.method = method;
	}

	/* (non-Javadoc)
	 * @see java.lang.CharSequence#charAt(int)
	 */
	@Override
	public char charAt(int index) {
		return method.charAt(index);
	}

	/**
	 * This overloads equals and does not override equals(Object), so it is chosen only when the
	 * argument's static type is CharSequence. The match is case-insensitive and null-safe.
	 */
	public boolean equals(final CharSequence method) {
		if (method == null) {
			return false;
		}
		
		return this.method.equalsIgnoreCase(method.toString());
	}
	
	/* (non-Javadoc)
	 * @see java.lang.CharSequence#length()
	 */
	@Override
	public int length() {
		return method.length();
	}

	public String method() {
		return method;
	}

	/* (non-Javadoc)
	 * @see java.lang.CharSequence#subSequence(int, int)
	 */
	@Override
	public CharSequence subSequence(int start, int end) {
		return method.subSequence(start, end);
	}

	/* Static members and calls */

	public static HttpMethod method(final HttpServletRequest request) {
		// Names outside this enum return null rather than throwing, so callers must handle null.
		final String method = request.getMethod().toUpperCase();
		HttpMethod mthd = null;
		try {
			mthd = HttpMethod.valueOf(method);
		} catch (IllegalArgumentException e) {
			/* no-op; leaves method null */
		}
		return mthd;
	}

	public static boolean hasBody(final CharSequence method) {
		// Any name other than GET, HEAD, OPTIONS or DELETE counts as having a body, including
		// custom and null methods.
		return !isRead(method) && !DELETE.equals(method);
	}
	
	public static boolean isRead(final CharSequence method) {
		return GET.equals(method) || HEAD.equals(method) || OPTIONS.equals(method);
	}

	/**
	 * Returns true if the method is not defined by the HttpMethod
	 * 
	 * @param method The method
	 * @return true if the method name is custom 
	 */
	public static boolean isCustom(final CharSequence method) {
		// Starts true so that, with a non-empty values() list, only the last comparison decides. A
		// null method matches nothing and is reported as custom.
		boolean standard = true;
		for (final HttpMethod standardMethod : HttpMethod.values()) {
			standard = standardMethod.equals(method);
			if (standard) {
				break;
			}
		}
		
		return !standard;
	}
	
}
