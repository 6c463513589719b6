package oracle.dbtools.common.buffers;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * Access to buffered content; closing the handle releases the storage.
 */
public interface BufferHandle extends Closeable {

	/**
	 * A stream over the content.
	 */
	InputStream getStream() throws IOException;
}
