package oracle.dbtools.fs;

import java.nio.file.FileStore;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.nio.file.WatchService;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.util.Collections;
import java.util.Set;

import oracle.dbtools.fs.spi.FileSystemTree;

/**
 * A read-only file system over one snapshot of a {@link FileSystemTree}; "/" is the tree's root.
 */
public final class FileSystemImpl extends FileSystem {

	FileSystemImpl(final FileSystemProviderImpl provider, final FileSystemTree tree) {
		this.provider = provider;
		this.tree = tree;
	}

	/**
	 * Nothing is held open, so closing has no effect.
	 */
	@Override
	public void close() {
	}

	@Override
	public Iterable<FileStore> getFileStores() {
		// There are no file stores; the provider's getFileStore throws.
		return Collections.emptyList();
	}

	@Override
	public FileSystemPath getPath(final String first, final String... more) {
		// getPath("/", "a") builds "//a", which parse reads as "/a" because empty names are
		// dropped.
		final StringBuilder text = new StringBuilder(first);
		for (final String name : more)
			text.append('/').append(name);
		return FileSystemPath.parse(this, text.toString());
	}

	/**
	 * Matches the path's text with the default file system's matcher of the same pattern.
	 */
	@Override
	public PathMatcher getPathMatcher(final String syntaxAndPattern) {
		final PathMatcher matcher = FileSystems.getDefault().getPathMatcher(syntaxAndPattern);
		// The path's text becomes a path of the default file system, so a pattern matches as it
		// would against a local path with the same text.
		return path -> matcher.matches(Paths.get(path.toString()));
	}

	@Override
	public Iterable<Path> getRootDirectories() {
		// There is exactly one root.
		return Collections.singletonList(getPath("/"));
	}

	@Override
	public String getSeparator() {
		return "/";
	}

	public FileSystemTree getTree() {
		return tree;
	}

	@Override
	public UserPrincipalLookupService getUserPrincipalLookupService() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isOpen() {
		// close changes nothing, so the file system stays open for its whole life.
		return true;
	}

	@Override
	public boolean isReadOnly() {
		return true;
	}

	/**
	 * Changes are reported through the listener given to the virtual file system, not through a
	 * watch service.
	 */
	@Override
	public WatchService newWatchService() {
		throw new UnsupportedOperationException();
	}

	@Override
	public FileSystemProviderImpl provider() {
		return provider;
	}

	@Override
	public Set<String> supportedFileAttributeViews() {
		// Only "basic" is listed, matching the provider, which reads BasicFileAttributes alone.
		return Collections.singleton("basic");
	}

	private final FileSystemProviderImpl provider;
	private final FileSystemTree tree;
}
