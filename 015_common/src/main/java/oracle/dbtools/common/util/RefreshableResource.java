package oracle.dbtools.common.util;

import java.io.IOException;

/**
 * A resource that can reload its state from where it came from.
 */
public interface RefreshableResource {

	/**
	 * Reloads the state; true when it changed.
	 */
	boolean refresh() throws IOException;
}
