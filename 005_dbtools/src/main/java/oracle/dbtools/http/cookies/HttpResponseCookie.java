/*
 * Describes a cookie to be written on a response, with domain, path, SameSite and max age, plus a
 * fluent Builder to assemble one; add writes it to the response.
 */
package oracle.dbtools.http.cookies;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.builder.CanBuild;

public interface HttpResponseCookie extends HttpCookie {
	/**
	 * Each constant implements CharSequence by delegating to its attribute text, so toString and
	 * charAt see "Lax", "None" or "Strict" rather than the constant name.
	 */
	public enum SameSite implements CharSequence {
		LAX("Lax"), NONE("None"), STRICT("Strict");
		
		SameSite (String value) {
			text = value;
		}
		@Override
		public char charAt(int index) {
			return text().charAt(index);
		}
		@Override
		public int length() {
			return text().length();
		}
		@Override
		public CharSequence subSequence(int start, int end) {
			return text().subSequence(start, end);
		}
	    public String text() {
	    	return text;
	    }
	    @Override
	    public String toString() {
	    	return text();
	    }
		private final String	text;
	};
	public interface Builder extends CanBuild<HttpResponseCookie> {
		Builder maxAge(long maxAge);
		Builder domain(String domain);
		Builder path(String path);
		Builder forRequest(HttpServletRequest request);
		Builder sameSite(SameSite sameSite);
		Builder value(String value);
		Builder name(String name);
	}
	
	String domain();
	String path();
	SameSite sameSite();
	long maxAge();
	void add(HttpServletResponse response);
}
