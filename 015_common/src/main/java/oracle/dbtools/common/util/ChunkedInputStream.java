package oracle.dbtools.common.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream whose bytes are produced a chunk at a time by a {@link Chunker}, only as they
 * are read.
 */
public class ChunkedInputStream extends InputStream {

	/**
	 * Produces the chunks of a stream in order.
	 */
	public interface Chunker extends java.util.Iterator<byte[]>, Closeable {
		/**
		 * The number of characters a chunker gathers before it hands them on as a chunk.
		 */
		default int chunkSizeChars() {
			return CHUNK_SIZE_CHARS;
		}
	}

	private static final int CHUNK_SIZE_CHARS = 8192;

	public ChunkedInputStream(final Chunker chunker) {
		this.chunker = chunker;
	}

	@Override
	public int read() throws IOException {
		if (!fill()) {
			return -1;
		}
		return chunk[pos++] & 0xFF;
	}

	@Override
	public int read(final byte[] b, final int off, final int len) throws IOException {
		if (len == 0) {
			return 0;
		}
		if (!fill()) {
			return -1;
		}
		// A read gives at most what is left of the current chunk, even when more chunks follow.
		final int n = Math.min(len, chunk.length - pos);
		System.arraycopy(chunk, pos, b, off, n);
		pos += n;
		return n;
	}

	@Override
	public int available() {
		return chunk == null ? 0 : chunk.length - pos;
	}

	@Override
	public void close() throws IOException {
		chunker.close();
	}

	/**
	 * True when there are bytes to read, fetching chunks as needed.
	 */
	private boolean fill() throws IOException {
		// Loops past empty chunks, so a read returns data or -1 and never 0 for a nonzero request.
		while (chunk == null || pos >= chunk.length) {
			try {
				if (!chunker.hasNext()) {
					return false;
				}
				chunk = chunker.next();
			} catch (final RuntimeException e) {
				// Iterator methods cannot throw checked exceptions, so a chunker wraps an
				// IOException. It is unwrapped here so readers see the IOException itself.
				if (e.getCause() instanceof IOException) {
					throw (IOException) e.getCause();
				}
				throw e;
			}
			pos = 0;
			// A null chunk counts as empty, and the loop asks for the next one.
			if (chunk == null) {
				chunk = new byte[0];
			}
		}
		return true;
	}

	private final Chunker chunker;
	private byte[] chunk;
	private int pos;
}
