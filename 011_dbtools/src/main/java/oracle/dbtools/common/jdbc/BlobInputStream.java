/*
 * Streams a Blob's bytes while keeping its length, and registers the blob with the stream's close
 * dependents. The blob is placed ahead of any extra dependents.
 */
package oracle.dbtools.common.jdbc;

import java.io.InputStream;
import java.sql.Blob;
import java.sql.SQLException;

import oracle.dbtools.common.util.Closeables;

public class BlobInputStream extends Closeables.AlsoClose {

	public BlobInputStream(Blob blob, Object... dependents) throws SQLException {
		this(blob.getBinaryStream(), blob.length(), sequence(blob, dependents));
	}
	
	protected BlobInputStream(InputStream in, long length, Object... dependents) {
		super(in, dependents);
		this.length = length;
	}
	
	public long length() {
		return length;
	}
	
	/**
	 * For example, primary P with dependents [A, B] gives [P, A, B].
	 */
	protected static Object[] sequence(Object primary, Object[] dependents) {
		Object[] deps = new Object[1+dependents.length];
		deps[0] = primary;
		System.arraycopy(dependents, 0, deps, 1, dependents.length);
		return deps;
	}

	private final long length;
}
