package oracle.dbtools.common.util;

/**
 * Hexadecimal text of bytes.
 */
public final class Hex {

	private Hex() {
	}

	/**
	 * Two upper case hexadecimal digits per byte.
	 */
	public static String encode(final byte[] bytes) {
		final StringBuilder b = new StringBuilder(bytes.length * 2);
		for (final byte x : bytes) {
			// Masking after the shift drops the sign bits of a negative byte: byte 0xAB gives -6
			// after the shift, and & 0x0F makes that 10, which is 'A', so the byte becomes "AB".
			b.append(DIGITS[(x >> 4) & 0x0F]).append(DIGITS[x & 0x0F]);
		}
		return b.toString();
	}

	private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();
}
