package oracle.dbtools.plugin.api.install;

/**
 * Plain int constants rather than an enum, so other values can be placed between these tiers. SDW
 * sits one below INSTALL, so components SDW needs come before those that rely on it.
 */
public interface InstallOrder {
	/** 
	 * Standalone component
	 */
	public static final int STANDALONE = 0;
	/**
	 * For Components which are required for SDW.
	 *  
	 */
	public static final int SDW=999;
	/**
	 * For all components which rely on SDW.
	 */
	public static final int INSTALL=1000;
}
