/* Stand-in for the maker's application-server security class: gives the subject of the current access control context, or null when none is set. */
package weblogic.security;

import java.security.AccessController;

import javax.security.auth.Subject;

public final class Security {

	private Security() {
	}

	@SuppressWarnings("removal")
	public static Subject getCurrentSubject() {
		return Subject.getSubject(AccessController.getContext());
	}
}
