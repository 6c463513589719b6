package oracle.dbtools.common.buffers;

import java.io.IOException;
import java.io.InputStream;

/**
 * A handle on a stream that is not buffered at all: it can be read once.
 */
class PassThroughBuffer implements BufferHandle {

	PassThroughBuffer(final InputStream in) {
		this.in = in;
	}

	@Override
	public InputStream getStream() {
		// Every call returns the same stream, so what one reader consumes is gone for the next.
		return in;
	}

	@Override
	public void close() throws IOException {
		// Closing the handle closes the wrapped stream.
		in.close();
	}

	private final InputStream in;
}
