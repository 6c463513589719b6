package oracle.dbtools.common.util;

import java.security.Principal;

/**
 * The principal of a request made by nobody in particular.
 */
public final class AnonymousPrincipal implements Principal {

	private AnonymousPrincipal() {
	}

	@Override
	public String getName() {
		return "anonymous";
	}

	@Override
	public String toString() {
		return getName();
	}

	public static final AnonymousPrincipal ANONYMOUS = new AnonymousPrincipal();
}
