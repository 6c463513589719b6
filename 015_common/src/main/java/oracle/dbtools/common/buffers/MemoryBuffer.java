/*
 * Content written to the stream that open returns stays in one ByteArrayOutputStream. acquire
 * takes a snapshot, so bytes written later are not seen through that handle, and each getStream
 * call reads from the first byte.
 */
package oracle.dbtools.common.buffers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Keeps the content in memory.
 */
class MemoryBuffer implements StreamBuffer {

	@Override
	public OutputStream open() {
		return bytes;
	}

	@Override
	public BufferHandle acquire() {
		final byte[] content = bytes.toByteArray();
		return new BufferHandle() {
			@Override
			public InputStream getStream() {
				return new ByteArrayInputStream(content);
			}

			@Override
			public void close() {
			}
		};
	}

	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
}
