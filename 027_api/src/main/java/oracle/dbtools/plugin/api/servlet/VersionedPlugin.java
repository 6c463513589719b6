/*
 * Describes one plugin version: its version number, base path URI and metadata catalog URI.
 */
package oracle.dbtools.plugin.api.servlet;

import java.net.URI;

public abstract interface VersionedPlugin {
	public abstract String versionNumber();

	public abstract URI basePathURI();

	public abstract URI metadataCatalogURI();
}
