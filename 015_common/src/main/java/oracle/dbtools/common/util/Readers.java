package oracle.dbtools.common.util;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

/**
 * {@link Reader} helpers.
 */
public final class Readers {

	private Readers() {
	}

	public static Reader reader(final CharSequence text) {
		return new StringReader(text.toString());
	}


	/**
	 * Reads until the buffer is full or the reader ends; returns the number of characters read.
	 */
	public static int read(final Reader reader, final char[] buffer) throws IOException {
		int total = 0;
		while (total < buffer.length) {
			final int n = reader.read(buffer, total, buffer.length - total);
			if (n == -1) {
				break;
			}
			total += n;
		}
		return total;
	}
}
