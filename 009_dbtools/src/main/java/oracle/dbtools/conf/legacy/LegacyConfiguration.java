/*
 * Detects a file-based configuration layout under a folder and classifies it. isConfigured and
 * isMigrateV2 both require the folder, its defaults.xml (path built by name) and a conf subfolder
 * to exist, then list the entries in conf that pass IS_CONFIGURATION_FILE. isConfigured reports
 * whether that listing has any entry. isMigrateV2 returns false only when an entry ends in
 * _pu.xml, and true in every other case, including a missing folder or a listing error, which is
 * logged at finest level.
 */
package oracle.dbtools.conf.legacy;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Path;

import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.plugin.api.logging.Log;

public class LegacyConfiguration {

	public static final String DEFAULT = "defaults";
	
	public static final String FILE_SUFFIX = ".xml";

	public static final DirectoryStream.Filter<java.nio.file.Path> IS_CONFIGURATION_FILE = new IsConfigurationFile();

	public static final String CONF_FOLDER = "conf";

	private static final Log log = FallbackLog.log();
	
	/**
	 * Accepts directory entries by file name alone, so anything whose name ends with .xml passes,
	 * even a directory.
	 */
	public static final class IsConfigurationFile implements DirectoryStream.Filter<java.nio.file.Path> {
		@Override
		public boolean accept(final java.nio.file.Path entry) throws IOException {
			return entry.getFileName().toString().endsWith(FILE_SUFFIX);
		}
	}

	public static boolean isConfigured(final java.nio.file.Path folder) {
		if (Files.exists(folder)) {
			final java.nio.file.Path defaults = folder.resolve(name(DEFAULT));
			if (Files.exists(defaults)) {
				final java.nio.file.Path conf = folder.resolve(CONF_FOLDER);
				if (Files.exists(conf)) {
					try (DirectoryStream<java.nio.file.Path> matches = java.nio.file.Files.newDirectoryStream(conf,
							IS_CONFIGURATION_FILE)) {
						// The stream is tested through NullOrEmpty; an IOException while opening
						// it is logged and falls through to false.
						return !NullOrEmpty.nullOrEmpty(matches);
					} catch (final IOException ex) {
						log.finest(ex);
					}

					return false;
				}
			}
		}

		return false;
	}

	public static boolean isMigrateV2(final java.nio.file.Path folder) {
		if (Files.exists(folder)) {
			final java.nio.file.Path defaults = folder.resolve(name(DEFAULT));
			if (Files.exists(defaults)) {
				final java.nio.file.Path conf = folder.resolve(CONF_FOLDER);
				if (Files.exists(conf)) {
					try (DirectoryStream<java.nio.file.Path> matches = java.nio.file.Files.newDirectoryStream(conf,
							IS_CONFIGURATION_FILE)) {
						for (final java.nio.file.Path file : matches) {
							// The first such name returns false at once; if the loop finishes
							// without one, the method returns true.
							if (file.getFileName().toString().endsWith("_pu.xml")) {
								return false;
							}
						}
					} catch (final IOException ex) {
						log.finest(ex);
					}

					return true;
				}
			}
		}

		return true;
	}

	/**
	 * Maps a configuration name to a path relative to the configuration folder: "defaults" in any
	 * letter case, such as "DEFAULTS", gives "defaults.xml", and any other name, such as "apex",
	 * gives "conf/apex.xml".
	 */
	public static final String name(final String confName) {
		if (DEFAULT.equalsIgnoreCase(confName)) {
			return DEFAULT + FILE_SUFFIX;
		}

		return CONF_FOLDER + "/" + confName + FILE_SUFFIX;
	}

}
