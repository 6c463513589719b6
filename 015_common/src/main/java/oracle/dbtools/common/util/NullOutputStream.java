package oracle.dbtools.common.util;

import java.io.OutputStream;

/**
 * An output stream that discards everything written to it, counting the bytes.
 */
public class NullOutputStream extends OutputStream {

	/**
	 * A shared instance, so its byte count adds up the writes of every user.
	 */
	public static final NullOutputStream NULL_OUTPUT_STREAM = new NullOutputStream();

	@Override
	public void write(final int b) {
		++size;
	}

	@Override
	public void write(final byte[] b, final int off, final int len) {
		// off and len are not checked against the array.
		size += len;
	}

	/**
	 * @return The number of bytes written
	 */
	public long size() {
		return size;
	}

	private long size;
}
