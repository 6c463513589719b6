/*
 * The single shared principal that stands for a caller with no identity, named anonymous.
 */
package oracle.dbtools.common.util;

import java.io.Serializable;
import java.security.Principal;

/**
 * The principal of a request made by nobody in particular.
 */
public final class AnonymousPrincipal implements Principal, Serializable {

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

	/**
	 * Deserializing gives back the shared ANONYMOUS instance, so identity checks against ANONYMOUS
	 * still hold after a round trip.
	 */
	private Object readResolve() {
		return ANONYMOUS;
	}

	public static final AnonymousPrincipal ANONYMOUS = new AnonymousPrincipal();

	private static final long serialVersionUID = -1286543806725513218L;
}
