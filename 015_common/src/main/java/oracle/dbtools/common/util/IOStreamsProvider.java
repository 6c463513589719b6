/*
 * Implements the IOStreams service, which copies between streams, readers, writers and channels
 * and turns in-memory text or bytes into streams and back. Most methods hand off to StreamCopy,
 * Text or the JDK. The reader and channel copies run their own loops over a fixed 8192 sized
 * buffer. A private seekable channel serves a byte array for reading only. getInstance gives one
 * shared provider for use without injection.
 */
package oracle.dbtools.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SeekableByteChannel;
import java.nio.channels.WritableByteChannel;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.io.IOStreams;

/**
 * The {@link IOStreams} service.
 */
@Provides
public class IOStreamsProvider implements IOStreams {

	public IOStreamsProvider() {
	}

	public static IOStreams getInstance() {
		return INSTANCE;
	}

	@Override
	public long copy(final InputStream source, final OutputStream sink) throws IOException {
		return source.transferTo(sink);
	}

	@Override
	public long copy(final Readable source, final Appendable sink) throws IOException {
		// Each pass reads up to 8192 chars into the buffer. flip makes them readable, n of them
		// are appended, and clear readies the buffer for the next read. The result is the total
		// number of chars read.
		final CharBuffer buffer = CharBuffer.allocate(8192);
		long total = 0;
		for (int n; (n = source.read(buffer)) != -1;) {
			buffer.flip();
			sink.append(buffer, 0, n);
			buffer.clear();
			total += n;
		}
		return total;
	}

	@Override
	public long copy(final ReadableByteChannel source, final WritableByteChannel sink) throws IOException {
		final ByteBuffer buffer = ByteBuffer.allocate(8192);
		long total = 0;
		for (int n; (n = source.read(buffer)) != -1;) {
			buffer.flip();
			// A single write may take only part of the buffer, so writing repeats until the buffer
			// is drained before clear discards its contents.
			while (buffer.hasRemaining()) {
				sink.write(buffer);
			}
			buffer.clear();
			// Counts the bytes read; since each buffer is fully drained, this equals the bytes
			// written.
			total += n;
		}
		return total;
	}

	@Override
	public InputStream emptyStream() {
		return StreamCopy.emptyStream();
	}

	@Override
	public OutputStream nullStream() {
		return OutputStream.nullOutputStream();
	}

	@Override
	public InputStream uncloseable(final InputStream source) {
		return StreamCopy.uncloseable(source);
	}

	@Override
	public boolean isEmptyStream(final InputStream source) {
		return StreamCopy.isEmptyStream(source);
	}

	@Override
	public String asString(final InputStream source) throws IOException {
		return StreamCopy.string(source);
	}

	@Override
	public String asString(final Readable readable) throws IOException {
		final StringBuilder b = new StringBuilder();
		copy(readable, b);
		return b.toString();
	}

	@Override
	public InputStream asInputStream(final CharSequence text) throws IOException {
		return StreamCopy.toInputStream(text);
	}

	@Override
	public InputStream asInputStream(final byte[] bytes) {
		return new ByteArrayInputStream(bytes);
	}

	@Override
	public SeekableByteChannel asByteChannel(final byte[] bytes) {
		return new ByteArraySeekableChannel(bytes);
	}

	@Override
	public byte[] asByteArray(final InputStream input) throws IOException {
		// The stream is closed once all its bytes are read, and also when reading fails.
		try (InputStream in = input) {
			return in.readAllBytes();
		}
	}

	@Override
	public byte[] asByteArray(final Readable input) throws IOException {
		return Text.getBytes(asString(input));
	}

	@Override
	public byte[] asByteArray(final CharSequence text) throws IOException {
		return Text.getBytes(text.toString());
	}

	@Override
	public byte[] asByteArray(final ReadableByteChannel channel) throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Channels.newChannel adapts the byte array output stream so the channel copy loop can
		// fill it.
		copy(channel, Channels.newChannel(out));
		return out.toByteArray();
	}

	/**
	 * A read only channel over a byte array.
	 */
	private static final class ByteArraySeekableChannel implements SeekableByteChannel {
		ByteArraySeekableChannel(final byte[] bytes) {
			this.bytes = bytes;
		}

		@Override
		public int read(final ByteBuffer dst) {
			// At or past the end, which includes a position set beyond the size, a read returns
			// -1.
			if (position >= bytes.length) {
				return -1;
			}
			// Copies as much as fits. For example, with 10 bytes, position 4 and 100 bytes free in
			// dst, it copies 6 bytes and moves the position to 10.
			final int n = Math.min(dst.remaining(), bytes.length - (int) position);
			dst.put(bytes, (int) position, n);
			position += n;
			return n;
		}

		@Override
		public int write(final ByteBuffer src) throws IOException {
			throw new java.nio.channels.NonWritableChannelException();
		}

		@Override
		public long position() {
			return position;
		}

		@Override
		public SeekableByteChannel position(final long newPosition) {
			// Any position is accepted; one at or beyond the array's length makes the next read
			// return -1.
			position = newPosition;
			return this;
		}

		@Override
		public long size() {
			return bytes.length;
		}

		@Override
		public SeekableByteChannel truncate(final long size) {
			throw new java.nio.channels.NonWritableChannelException();
		}

		@Override
		public boolean isOpen() {
			return open;
		}

		@Override
		public void close() {
			// Closing only clears the flag that isOpen reports.
			open = false;
		}

		private final byte[] bytes;
		private long position;
		private boolean open = true;
	}

	/**
	 * The instance that getInstance returns.
	 */
	private static final IOStreamsProvider INSTANCE = new IOStreamsProvider();
}
