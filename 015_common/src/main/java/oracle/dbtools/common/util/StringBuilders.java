package oracle.dbtools.common.util;

/**
 * {@link StringBuilder} helpers.
 */
public final class StringBuilders {

	private StringBuilders() {
	}

	/**
	 * Empties the builder, keeping its capacity.
	 */
	public static void reset(final StringBuilder b) {
		b.setLength(0);
	}

	/**
	 * The content in the default character set.
	 */
	public static byte[] bytes(final StringBuilder b) {
		return b.toString().getBytes(Text.defaultCharset());
	}
}
