/*
 * Wraps a header name so that names differing only in letter case are equal, hash alike and sort
 * together, while the CharSequence methods and toString still return the name exactly as given.
 * The lowercased form and its hash are computed once, in the constructor.
 */
package oracle.dbtools.ords.embed.http;

import java.util.Objects;

public class HeaderName implements CharSequence, Comparable<HeaderName> {
	private transient final int hashCode;
	private transient final CharSequence name;
	
	private final String normalized;
	
	protected HeaderName(CharSequence name) {
		this.name = name;
		// Lowercasing uses the default locale, and a null name leaves normalized null.
		this.normalized = name == null ? null : name.toString().toLowerCase();
		this.hashCode = Objects.hash(this.normalized);
	}
	
	@Override
	public char charAt(int index) {
		return name.charAt(index);
	}

	@Override
	public int compareTo(HeaderName o) {
		return this.normalized.compareTo(o.normalized);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		
		if (obj == null) {
			return false;
		}
		
		if (!(obj instanceof HeaderName)) {
			return false;
		}
		
		final HeaderName other = (HeaderName) obj;
		
		// Cached hashes are compared first to reject most mismatches cheaply; for example,
		// Content-Type and content-type both normalize to content-type and are equal.
		return this.hashCode == other.hashCode && Objects.equals(this.normalized, other.normalized);
	}
	
	@Override
	public int hashCode() {
		return this.hashCode;
	}

	@Override
	public int length() {
		return name.length();
	}
	
	@Override
	public CharSequence subSequence(int start, int end) {
		return name.subSequence(start, end);
	}
	
	@Override
	public String toString() {
		return name == null ? "null" : name.toString();
	}
	
	public String normalized() {
		return this.normalized;
	}
	
	public static HeaderName from(CharSequence name) {
		// An existing HeaderName is returned as the same instance, not rewrapped.
		if (name instanceof HeaderName) {
			return (HeaderName) name;
		}

		return new HeaderName(name);
	}
}
