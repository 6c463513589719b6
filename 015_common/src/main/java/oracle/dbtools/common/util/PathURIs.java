package oracle.dbtools.common.util;

import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

/**
 * Maps URIs that name files to {@link Path}s of a file system.
 */
public final class PathURIs {

	private PathURIs(final FileSystem fileSystem) {
		this.fileSystem = fileSystem == null ? FileSystems.getDefault() : fileSystem;
	}

	/**
	 * Maps URIs onto the given file system, {@code null} meaning the default one.
	 */
	public static PathURIs using(final FileSystem fileSystem) {
		return new PathURIs(fileSystem);
	}

	/**
	 * The path a {@code file:} URI (or a URI with no scheme) names; other URIs give none.
	 */
	public Optional<Path> of(final URI uri) {
		if (uri == null) {
			return Optional.empty();
		}
		final String scheme = uri.getScheme();
		if (scheme == null) {
			return Optional.of(fileSystem.getPath(uri.getPath()));
		}
		if ("file".equalsIgnoreCase(scheme)) {
			if (fileSystem == FileSystems.getDefault()) {
				return Optional.of(Paths.get(uri));
			}
			return Optional.of(fileSystem.getPath(uri.getPath()));
		}
		if (scheme.equalsIgnoreCase(fileSystem.provider().getScheme())) {
			return Optional.of(fileSystem.provider().getPath(uri));
		}
		return Optional.empty();
	}

	private final FileSystem fileSystem;
}
