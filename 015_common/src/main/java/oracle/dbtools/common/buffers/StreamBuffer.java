package oracle.dbtools.common.buffers;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Storage that is written once through {@link #open()} and then read through the handle
 * {@link #acquire()} gives.
 */
public interface StreamBuffer {

	OutputStream open() throws IOException;

	/**
	 * Called once the stream from open has been written, to read that content back.
	 */
	BufferHandle acquire() throws IOException;
}
