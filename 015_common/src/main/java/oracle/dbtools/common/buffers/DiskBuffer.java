/*
 * Buffers content in a temporary file. open creates the file and a buffered stream that writes to
 * it. acquire, called after open, gives a handle that reads that file and deletes it on close.
 */
package oracle.dbtools.common.buffers;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * Keeps the content in a temporary file, deleted when the handle is closed.
 */
class DiskBuffer implements StreamBuffer {

	@Override
	public OutputStream open() throws IOException {
		file = Buffers.tempFile();
		file.deleteOnExit();
		return new BufferedOutputStream(Files.newOutputStream(file.toPath()), (int) Buffers.BUFFER_SIZE);
	}

	@Override
	public BufferHandle acquire() {
		// Captured here so that a later open, which replaces the field, leaves this handle on its
		// own file.
		final File content = file;
		return new BufferHandle() {
			@Override
			public InputStream getStream() throws IOException {
				return Files.newInputStream(content.toPath());
			}

			@Override
			public void close() throws IOException {
				Files.deleteIfExists(content.toPath());
			}
		};
	}

	private File file;
}
