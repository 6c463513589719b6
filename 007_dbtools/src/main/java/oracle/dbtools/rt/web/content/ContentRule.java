/*
 * Adds a security configuration to the base content rule and takes it into equality, hashing and
 * the text form, so two rules that differ only in security are distinct.
 */
package oracle.dbtools.rt.web.content;

import java.util.Objects;

import oracle.dbtools.rt.authentication.SecurityConfig;

/**
 * A content rule whose matching content is protected by a security configuration rather than a
 * privilege.
 */
final class ContentRule extends oracle.dbtools.http.resources.ContentRule {

	ContentRule(final String pattern, final boolean ignore, final SecurityConfig security) {
		super(pattern, ignore, null);
		this.security = security;
	}

	SecurityConfig security() {
		return security;
	}

	@Override
	public boolean equals(final Object obj) {
		// A plain base rule with the same pattern is never equal to this one, because the
		// instanceof check fails for it.
		return super.equals(obj) && obj instanceof ContentRule && Objects.equals(security, ((ContentRule) obj).security);
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), security);
	}

	@Override
	public String toString() {
		return super.toString() + " [security=" + security + "]";
	}

	private final SecurityConfig security;
}
