package oracle.dbtools.plugin.api;

/**
 * A service told when the application starts up and when it shuts down.
 */
public interface Lifecycle {
	/**
	 * Neither method has a default, so every implementation must provide both.
	 */
	void startup();

	void shutdown();
}
