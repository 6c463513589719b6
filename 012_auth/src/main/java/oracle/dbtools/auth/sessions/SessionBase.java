/*
 * Immutable session value holding the CSRF token and the principal passed to the constructor, with
 * a toString that prints both.
 */
package oracle.dbtools.auth.sessions;

import oracle.dbtools.auth.RoleBasedPrincipal;

public class SessionBase implements Session {

	/**
	 * Takes the CSRF token first and the principal second; both are stored as given, without null
	 * checks.
	 */
	protected SessionBase(final String _csrfToken, final RoleBasedPrincipal _userPrincipal) {
		this.principal = _userPrincipal;
		this.csrfToken = _csrfToken;
	}

	@Override
	public String csrfToken() {
		return csrfToken;
	}

	@Override
	public RoleBasedPrincipal principal() {
		return principal;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("SessionBase [csrfToken=");
		builder.append(csrfToken);
		builder.append(", principal=");
		builder.append(principal);
		builder.append("]");
		return builder.toString();
	}

	private final String csrfToken;
    private final RoleBasedPrincipal principal;
}
