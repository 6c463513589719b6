package oracle.dbtools.common.utils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Access to files of the local file system by path.
 */
public final class FileUtils {

	private FileUtils() {
	}

	/**
	 * The file at the path.
	 */
	public static LocalFile getFile(final String path) {
		return new LocalFile(new File(path));
	}

	/**
	 * A file of the local file system.
	 */
	public static final class LocalFile {
		private LocalFile(final File file) {
			this.file = file;
		}

		/**
		 * The URL of the file, {@code null} if it does not exist.
		 */
		public URL getURL() {
			// Checked on each call, so the answer follows the file system; a missing file gives
			// null, not a URL.
			if (!file.exists()) {
				return null;
			}
			try {
				return file.toURI().toURL();
			} catch (final MalformedURLException e) {
				return null;
			}
		}

		private final File file;
	}
}
