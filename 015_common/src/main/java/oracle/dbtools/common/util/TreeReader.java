package oracle.dbtools.common.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a {@link Tree} of values from content submitted by a caller.
 */
public interface TreeReader<T> {

	/**
	 * The principal is the caller who submitted the content.
	 */
	Tree<T> read(CompoundPrincipal principal, InputStream content) throws IOException;
}
