package oracle.dbtools.common.util;

import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.Optional;

/**
 * Tells which URIs name a path of a file system.
 */
public final class PathURIs {

	private PathURIs(final FileSystem fileSystem) {
		this.fileSystem = fileSystem;
	}

	/**
	 * A URI without a scheme (plain path text, such as {@code /opt/conf} or {@code conf}) or with a
	 * one-letter scheme (a drive letter) is a path of the file system, whether or not it exists; a
	 * URI with the file system's own scheme (such as {@code file:///opt/conf}) is one of its paths.
	 * Any other URI, such as an http URL, names no path.
	 */
	public Optional<Path> of(final URI uri) {
		final String scheme = uri.getScheme();
		// Only the path component is used, so a query or fragment is dropped. Relative text such
		// as conf stays relative.
		if (scheme == null)
			return Optional.of(fileSystem.getPath(uri.getPath()));
		// The whole text is kept so the drive letter stays in the path: C:/conf gives the path
		// C:/conf.
		if (scheme.length() == 1)
			return Optional.of(fileSystem.getPath(uri.toString()));
		if (scheme.equalsIgnoreCase(fileSystem.provider().getScheme()))
			return Optional.of(fileSystem.provider().getPath(uri));
		return Optional.empty();
	}

	/**
	 * Paths of the given file system, or of the default one when it is null.
	 */
	public static PathURIs using(final FileSystem fileSystem) {
		return new PathURIs(fileSystem == null ? FileSystems.getDefault() : fileSystem);
	}

	private final FileSystem fileSystem;
}
