/*
 * Lists the standard HTTP methods as character sequences. equals compares case-insensitively
 * against any text, and isCustom reports whether a name matches none of them.
 */
package oracle.dbtools.rt.web;

public enum HttpMethod implements CharSequence {
	DELETE("DELETE"),
	GET("GET"),
	HEAD("HEAD"),
	OPTIONS("OPTIONS"),
	POST("POST"),
	PUT("PUT");

	@Override
	public char charAt(final int index) {
		return method.charAt(index);
	}

	/**
	 * This overloads rather than overrides Object.equals, so it is used only when the argument's
	 * static type is a CharSequence. For example, GET.equals("get") is true.
	 */
	public boolean equals(final CharSequence method) {
		if (method == null) {
			return false;
		}
		return this.method.equalsIgnoreCase(method.toString());
	}

	@Override
	public int length() {
		return method.length();
	}

	public String method() {
		return method;
	}

	@Override
	public CharSequence subSequence(final int start, final int end) {
		return method.subSequence(start, end);
	}

	private HttpMethod(final String method) {
		this.method = method;
	}

	public static boolean isCustom(final CharSequence method) {
		// For null input every comparison is false, so isCustom(null) returns true.
		boolean standard = true;
		for (final HttpMethod standardMethod : values()) {
			standard = standardMethod.equals(method);
			if (standard) {
				break;
			}
		}
		return !standard;
	}

	private final String method;
}
