package oracle.dbtools.conf.fs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;
import javax.inject.Named;

import oracle.dbtools.common.zip.ZipBuilder;
import oracle.dbtools.conf.rest.ConfigurationSerializer;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The configuration folder as a ZIP: each regular file under it is one entry, named by its path
 * relative to the folder with {@code /} separators.
 */
@Provides
public class LocalConfigurationSerializer implements ConfigurationSerializer {

	@Inject
	LocalConfigurationSerializer (@Named("conf-folder") Path conf) {
		// The folder is normalised so that startsWith in resolve compares it with paths in the
		// same normalised form.
		this.conf = conf.normalize();
	}

	@Override
	public void retrieveConfiguration (ZipBuilder zip) throws IOException {
		List<Path> files;
		try (Stream<Path> walk = Files.walk(conf)) {
			// The walk is collected and closed before any file is opened. Sorting gives a stable
			// entry order. Folders get no entry of their own.
			files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
		}
		for (Path file : files) {
			try (InputStream input = Files.newInputStream(file)) {
				// For example, "sub\a.xml" on Windows becomes the entry "sub/a.xml".
				zip.addEntry(conf.relativize(file).toString().replace(File.separatorChar, '/'), input);
			}
		}
	}

	@Override
	public Updater startUpdate () {
		return new Updater() {

			@Override
			public boolean storeConfigurationResource (String path, InputStream input) throws IOException {
				Path file = resolve(path);
				// A folder entry is left out: a file's folders are made when it is written.
				if (file == null || path.endsWith("/"))
					return false;
				// The parent is never null, because resolve only answers paths strictly below the
				// folder.
				Files.createDirectories(file.getParent());
				Files.copy(input, file, StandardCopyOption.REPLACE_EXISTING);
				return true;
			}

			@Override
			public boolean removeConfigurationResource (String path) throws IOException {
				Path file = resolve(path);
				// This answers false for a path outside the folder or a file that is absent. The
				// folders above the file are left in place.
				return file != null && Files.deleteIfExists(file);
			}

			@Override
			public void finish () {
			}
		};
	}

	/**
	 * @return the file of the path under the folder, or null where the path leads outside it
	 */
	private Path resolve (String path) {
		Path file = conf.resolve(path).normalize();
		// "../x" normalises to outside the folder, and "" or "." to the folder itself; both answer
		// null.
		return file.startsWith(conf) && !file.equals(conf) ? file : null;
	}

	private final Path conf;

}
