package oracle.dbtools.common.config.db;

/**
 * The closing of one pool, begun by {@link #submit()}.
 */
public interface DatabasePoolDestroyTask {

	/**
	 * Starts closing the pool in the background.
	 */
	void submit();
}
