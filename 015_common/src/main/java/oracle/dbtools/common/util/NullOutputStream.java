package oracle.dbtools.common.util;

import java.io.OutputStream;

/**
 * An output stream that discards everything written to it.
 */
public class NullOutputStream extends OutputStream {

	public static final NullOutputStream NULL_OUTPUT_STREAM = new NullOutputStream();

	@Override
	public void write(final int b) {
	}

	@Override
	public void write(final byte[] b, final int off, final int len) {
	}
}
