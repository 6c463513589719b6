package oracle.dbtools.plugin.api.install;

/**
 * The kind of installation steps:
 *  
 */
public enum InstallType {
	/**
	 * When first time you run it, otherwise could be a an upgrade.
	 */
	INSTALL, 
	/**
	 * Situations after and interrupted install where a restart is needed.
	 */
	INSTALL_REPAIR, 
	/**
	 * No installation, just return the status. 
	 */
	INSTALL_STATUS, 
	/**
	 * Remove everything.
	 */
	UNINSTALL; 
}
