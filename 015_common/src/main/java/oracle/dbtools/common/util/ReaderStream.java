/*
 * Turns a character reader into a byte stream by encoding on demand. fill reads up to 4096 chars
 * into a char buffer and encodes them into a byte buffer, which the read methods drain. Malformed
 * or unmappable characters become replacement bytes instead of failing.
 */
package oracle.dbtools.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;

/**
 * An input stream of the characters of a reader, encoded as they are read.
 */
public final class ReaderStream extends InputStream {

	private ReaderStream(final Reader reader, final Charset charset) {
		this.reader = reader;
		this.encoder = charset.newEncoder().onMalformedInput(CodingErrorAction.REPLACE)
				.onUnmappableCharacter(CodingErrorAction.REPLACE);
		// Flipping the empty buffer leaves nothing remaining, so the first read calls into fill.
		this.bytes.flip();
	}

	public static InputStream stream(final Reader reader, final Charset charset) {
		return new ReaderStream(reader, charset);
	}

	@Override
	public int read() throws IOException {
		return fill() ? bytes.get() & 0xFF : -1;
	}

	@Override
	public int read(final byte[] b, final int off, final int len) throws IOException {
		if (len == 0) {
			return 0;
		}
		if (!fill()) {
			return -1;
		}
		final int n = Math.min(len, bytes.remaining());
		bytes.get(b, off, n);
		return n;
	}

	@Override
	public void close() throws IOException {
		reader.close();
	}

	private boolean fill() throws IOException {
		while (!bytes.hasRemaining()) {
			if (done) {
				return false;
			}
			bytes.clear();
			// Characters kept by compact from the previous pass stay at the front, and new ones
			// are appended after them.
			final int n = reader.read(chars);
			if (n == -1) {
				chars.flip();
				// At end of input, the final encode and flush emit any pending encoder state; done
				// then stops further reads.
				encoder.encode(chars, bytes, true);
				encoder.flush(bytes);
				done = true;
			} else {
				chars.flip();
				encoder.encode(chars, bytes, false);
				chars.compact();
			}
			bytes.flip();
		}
		return true;
	}

	private final Reader reader;
	private final CharsetEncoder encoder;
	private final CharBuffer chars = CharBuffer.allocate(4096);
	private final ByteBuffer bytes = ByteBuffer.allocate(4096 * 4 + 16);
	private boolean done;
}
