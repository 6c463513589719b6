package oracle.dbtools.conf.rest;

import java.io.IOException;
import java.io.InputStream;

import oracle.dbtools.common.zip.ZipBuilder;

/**
 * A service interface that must be implemented by all objects that describe configuration information to be stored
 * externally.  The {@link ConfigurationsServlet} class relies on these instances to save and restore configuration
 * information over the REST API.
 */
public interface ConfigurationSerializer {
	
	/**
	 * Get an updater instance that can be used to modify the configuration information from a ZIP input stream.
	 * @return an applicable updater instance
	 */
	Updater startUpdate ();

	/**
	 * Retrieves the configuration to the given ZIP stream in an implementation-specific manner.
	 * @param zip a ZIP builder to output the configuration information to
	 * @throws IOException if an I/O error occurs
	 */
	void retrieveConfiguration (ZipBuilder zip) throws IOException;

	/**
	 * An updater to modify the configuration information in an implementation-specific manner.  An instance of this
	 * type is returned by {@link #startUpdate startUpdate}.  After the update has progressed, the
	 * {@link #finish finish} method will be called.
	 */
	interface Updater {

		/**
		 * Attempt to save the given configuration resource.
		 * @param path the configuration resource path
		 * @param input an input stream to read the contents of the resource from
		 * @return {@code true} if the resource is managed as part of the configuration of this updater, and was thus
		 * saved (or any saving was started as a background process); {@code false} if the resource should be ignored
		 * @throws IOException if an I/O error occurs
		 */
		boolean storeConfigurationResource (String path, InputStream input) throws IOException;

		/**
		 * Attempt to remove the given configuration resource.  The technicalities of removal may depend on the
		 * resource type and are thus implementation-dependent, and may simply return {@code false} indicating
		 * that the given resource is not managed by this updater.
		 * @param path the configuration resource path
		 * @return {@code true} if the resource is managed by this updater and has been removed (or removal is in
		 * progress in the background), {@code false} if the resource is not managed by this updater
		 * @throws IOException if a I/O error occurs
		 */
		boolean removeConfigurationResource (String path) throws IOException;

		/**
		 * Finish the update process.
		 */
		void finish ();
		
	}
	
}
