package oracle.dbtools.common.uri;

/**
 * The ASCII characters (RFC 3986) that may appear as they are in each part of a URI, as two bit
 * masks: {@code low} for characters 0-63 and {@code high} for 64-127. A set bit means the
 * character needs no escaping.
 */
final class WebURICharacterMasks {

	private WebURICharacterMasks(final String allowed) {
		long low = 0;
		long high = 0;
		for (int i = 0; i < allowed.length(); ++i) {
			final char c = allowed.charAt(i);
			// Each allowed character sets one bit: '/' (47) sets bit 47 of low, and 'a' (97) sets
			// bit 33 of high. Only ASCII input fits, because a Java shift of 64 or more wraps
			// around.
			if (c < 64) {
				low |= 1L << c;
			} else {
				high |= 1L << (c - 64);
			}
		}
		this.low = low;
		this.high = high;
	}

	static WebURICharacterMasks fragment() {
		return new WebURICharacterMasks(PCHAR + "/?");
	}

	static WebURICharacterMasks opaque() {
		return new WebURICharacterMasks(UNRESERVED + SUB_DELIMS + ":/?#[]@");
	}

	static WebURICharacterMasks path() {
		return new WebURICharacterMasks(PCHAR + "/");
	}

	/**
	 * As for a fragment, but a literal {@code +} is escaped since it stands for a space.
	 */
	static WebURICharacterMasks query() {
		return new WebURICharacterMasks((PCHAR + "/?").replace("+", ""));
	}

	private static final String UNRESERVED = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-._~";
	private static final String SUB_DELIMS = "!$&'()*+,;=";
	private static final String PCHAR = UNRESERVED + SUB_DELIMS + ":@";

	final long low;
	final long high;
}
