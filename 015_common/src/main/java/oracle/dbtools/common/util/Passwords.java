package oracle.dbtools.common.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Converts passwords to and from the form written in configuration files, so they are not kept
 * there as plain text. The form is reversible: it is not encryption.
 */
public final class Passwords {

	private Passwords() {
	}

	/**
	 * The password from its stored form.
	 */
	public static String comingIn(final String stored) {
		if (stored == null) {
			return null;
		}
		// Trimming allows whitespace or a line break around the stored value. Text that is not
		// Base64 throws IllegalArgumentException.
		return new String(Base64.getDecoder().decode(stored.trim()), StandardCharsets.UTF_8);
	}

	/**
	 * The stored form of a password.
	 */
	public static String goingOut(final String password) {
		if (password == null) {
			return null;
		}
		// UTF-8 in both directions, so non-ASCII passwords survive regardless of the platform
		// character set.
		return Base64.getEncoder().encodeToString(password.getBytes(StandardCharsets.UTF_8));
	}
}
