/*
 * Writes go to an in-memory byte array until a write would push it past THRESHOLD (1 MiB). At that
 * point a DiskBuffer is opened, the bytes held so far are copied into it, and every later write
 * goes to its stream. acquire reads from whichever store holds the content, copying the in-memory
 * bytes into a fresh MemoryBuffer.
 */
package oracle.dbtools.common.buffers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Keeps the content in memory until it grows past a threshold, then moves it to a temporary file.
 */
class DiskOrMemoryBuffer implements StreamBuffer {

	@Override
	public OutputStream open() {
		return new OutputStream() {
			@Override
			public void write(final int b) throws IOException {
				write(new byte[] { (byte) b }, 0, 1);
			}

			@Override
			public void write(final byte[] b, final int off, final int len) throws IOException {
				// The size is checked before the write, so the switch happens at most once. For
				// example, with 1,048,000 bytes held, a 600-byte write gives 1,048,600 >
				// 1,048,576, so everything moves to disk first.
				if (disk == null && memory.size() + len > THRESHOLD) {
					disk = new DiskBuffer();
					diskStream = disk.open();
					memory.writeTo(diskStream);
					// Empties memory so the copied bytes are not counted against THRESHOLD again
					// or kept alongside the disk copy.
					memory.reset();
				}
				if (diskStream != null) {
					diskStream.write(b, off, len);
				} else {
					memory.write(b, off, len);
				}
			}

			@Override
			public void flush() throws IOException {
				if (diskStream != null) {
					diskStream.flush();
				}
			}

			@Override
			public void close() throws IOException {
				if (diskStream != null) {
					diskStream.close();
				}
			}
		};
	}

	@Override
	public BufferHandle acquire() throws IOException {
		if (disk != null) {
			return disk.acquire();
		}
		final MemoryBuffer buffer = new MemoryBuffer();
		memory.writeTo(buffer.open());
		return buffer.acquire();
	}

	private static final int THRESHOLD = 1024 * 1024;

	private final ByteArrayOutputStream memory = new ByteArrayOutputStream();
	private DiskBuffer disk;
	private OutputStream diskStream;
}
