/*
 * Converts bytes to and from Base64 text through java.util.Base64, in both the standard and the
 * URL safe alphabets.
 */
package oracle.dbtools.common.util;

/**
 * Base64 encoding, standard and URL safe (no padding).
 */
public final class Base64 {

	private Base64() {
	}

	public static String byteArrayToBase64(final byte[] bytes) {
		return java.util.Base64.getEncoder().encodeToString(bytes);
	}

	public static byte[] base64ToByteArray(final String text) {
		// The MIME decoder skips line breaks and other characters outside the alphabet instead of
		// failing on them.
		return java.util.Base64.getMimeDecoder().decode(text);
	}

	public static String byteArrayToSafeBase64(final byte[] bytes) {
		return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}

	public static byte[] safeBase64ToByteArray(final String text) {
		return java.util.Base64.getUrlDecoder().decode(text);
	}
}
