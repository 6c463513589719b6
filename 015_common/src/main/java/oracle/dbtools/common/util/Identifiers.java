package oracle.dbtools.common.util;

import java.security.SecureRandom;
import java.util.Base64;

/**
 * Makes random identifiers.
 */
public final class Identifiers {

	private Identifiers() {
	}

	/**
	 * 128 random bits from a strong source, URL safe Base64 encoded without padding.
	 */
	public static String randomIdentifier() {
		final byte[] bytes = new byte[16];
		RANDOM.nextBytes(bytes);
		// 16 bytes make 22 characters: 128 bits at 6 bits per character, rounded up, with no =
		// padding.
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}

	private static final SecureRandom RANDOM = new SecureRandom();
}
