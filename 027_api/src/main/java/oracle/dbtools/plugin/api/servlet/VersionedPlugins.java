/*
 * Finds which versioned plugin a request targets.
 */
package oracle.dbtools.plugin.api.servlet;

import javax.servlet.http.HttpServletRequest;

public abstract interface VersionedPlugins {
	public abstract VersionedPlugin versionedPlugin(HttpServletRequest request);
}
