package oracle.dbtools.common.util;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Closeable;
import java.nio.CharBuffer;

/**
 * Copies and converts streams.
 */
public final class StreamCopy {

	private StreamCopy() {
	}

	/**
	 * Copies all of {@code in} to {@code out}, closing {@code in}; returns the bytes copied.
	 */
	public static long drain(final InputStream in, final OutputStream out) throws IOException {
		try (InputStream source = in) {
			return source.transferTo(out);
		}
	}

	/**
	 * Copies all the text of {@code in} to {@code out}, closing {@code in} if it can be closed; returns the chars copied.
	 */
	public static long drain(final Readable in, final Appendable out) throws IOException {
		try {
			long n = 0;
			final CharBuffer buffer = CharBuffer.allocate(8192);
			while (in.read(buffer) != -1) {
				buffer.flip();
				n += buffer.remaining();
				out.append(buffer);
				buffer.clear();
			}
			return n;
		} finally {
			if (in instanceof Closeable) {
				((Closeable) in).close();
			}
		}
	}

	public static InputStream emptyStream() {
		return EMPTY;
	}

	public static boolean isEmptyStream(final InputStream in) {
		return in == null || in == EMPTY;
	}

	/**
	 * Reads the whole stream as text in the default character set, closing it.
	 */
	public static String string(final InputStream in) throws IOException {
		try (InputStream source = in) {
			return new String(source.readAllBytes(), Text.defaultCharset());
		}
	}

	/**
	 * Reads all the text, closing the source if it can be closed.
	 */
	public static String string(final Readable in) throws IOException {
		try {
			final StringBuilder b = new StringBuilder();
			final CharBuffer buffer = CharBuffer.allocate(8192);
			while (in.read(buffer) != -1) {
				buffer.flip();
				b.append(buffer);
				buffer.clear();
			}
			return b.toString();
		} finally {
			if (in instanceof Closeable) {
				((Closeable) in).close();
			}
		}
	}

	public static InputStream toInputStream(final CharSequence text) {
		return new ByteArrayInputStream(text.toString().getBytes(Text.defaultCharset()));
	}

	/**
	 * A view of the stream that ignores {@link InputStream#close()}.
	 */
	public static InputStream uncloseable(final InputStream in) {
		return new FilterInputStream(in) {
			@Override
			public void close() {
			}
		};
	}

	private static final InputStream EMPTY = new InputStream() {
		@Override
		public int read() {
			return -1;
		}

		@Override
		public int available() {
			return 0;
		}
	};
}
