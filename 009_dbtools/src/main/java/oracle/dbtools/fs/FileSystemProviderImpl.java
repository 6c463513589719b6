/*
 * Serves a single FileSystemImpl, made in the constructor over the given tree, and answers file
 * operations against it. Reading operations cast the path to a FileSystemPath and hand it, with
 * the provider's log, to FileSystemTreeImpl.closest, whose result supplies channels, directory
 * streams and attributes. Every operation that would change files or attributes throws
 * ReadOnlyFileSystemException, and a path of another provider gets ProviderMismatchException.
 */
package oracle.dbtools.fs;

import java.io.IOException;
import java.net.URI;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.AccessDeniedException;
import java.nio.file.AccessMode;
import java.nio.file.CopyOption;
import java.nio.file.DirectoryStream;
import java.nio.file.FileStore;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.LinkOption;
import java.nio.file.NotDirectoryException;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.ProviderMismatchException;
import java.nio.file.ReadOnlyFileSystemException;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.FileAttributeView;
import java.nio.file.spi.FileSystemProvider;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.fs.events.FileSystemStateTracker;
import oracle.dbtools.fs.spi.FileSystemTree;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Provider of a single read-only {@link FileSystemImpl} over a tree snapshot; changes are made by
 * building a new tree and a new provider.
 */
public final class FileSystemProviderImpl extends FileSystemProvider {

	/**
	 * The tracker records changes between snapshots; this provider only reads.
	 */
	public FileSystemProviderImpl(final Log log, final String scheme, final FileSystemTree tree,
			final FileSystemStateTracker watches) {
		this.log = log;
		this.scheme = scheme;
		// The file system is made once here; getFileSystem and URI lookups always return this same
		// instance.
		this.fs = new FileSystemImpl(this, tree);
	}

	@Override
	public void checkAccess(final Path path, final AccessMode... modes) throws IOException {
		// Attributes are read first, so a path that cannot be resolved fails before any mode is
		// looked at; with no modes, this is the whole check.
		readAttributes(path, BasicFileAttributes.class);
		// Any mode but READ is denied, even on a file that exists.
		for (final AccessMode mode : modes)
			if (mode != AccessMode.READ)
				throw new AccessDeniedException(path.toString());
	}

	@Override
	public void copy(final Path source, final Path target, final CopyOption... options) {
		throw new ReadOnlyFileSystemException();
	}

	@Override
	public void createDirectory(final Path dir, final FileAttribute<?>... attrs) {
		throw new ReadOnlyFileSystemException();
	}

	@Override
	public void delete(final Path path) {
		throw new ReadOnlyFileSystemException();
	}

	@Override
	public <V extends FileAttributeView> V getFileAttributeView(final Path path, final Class<V> type,
			final LinkOption... options) {
		// Every view type is answered with null, the provider contract's way of saying the view is
		// not available.
		return null;
	}

	@Override
	public FileStore getFileStore(final Path path) {
		throw new UnsupportedOperationException();
	}

	public FileSystemImpl getFileSystem() {
		return fs;
	}

	@Override
	public FileSystemImpl getFileSystem(final URI uri) {
		// Only the scheme is compared, ignoring case; host and the other URI parts are not
		// checked.
		if (!scheme.equalsIgnoreCase(uri.getScheme()))
			throw new FileSystemNotFoundException(uri.toString());
		return fs;
	}

	@Override
	public Path getPath(final URI uri) {
		return getFileSystem(uri).getPath(uri.getPath());
	}

	@Override
	public String getScheme() {
		return scheme;
	}

	@Override
	public boolean isHidden(final Path path) {
		final Path name = path.getFileName();
		// Hidden means a file name beginning with "."; the root has no file name and so is never
		// hidden.
		return name != null && name.toString().startsWith(".");
	}

	@Override
	public boolean isSameFile(final Path path, final Path path2) {
		// Compares normalized absolute paths without touching the tree, so two equal paths match
		// even where no such file exists.
		return path(path).toAbsolutePath().normalize().equals(path(path2).toAbsolutePath().normalize());
	}

	@Override
	public void move(final Path source, final Path target, final CopyOption... options) {
		throw new ReadOnlyFileSystemException();
	}

	@Override
	public SeekableByteChannel newByteChannel(final Path path, final Set<? extends OpenOption> options,
			final FileAttribute<?>... attrs) throws IOException {
		// Only standard options other than READ are refused; options of other types, such as
		// LinkOption values, pass through.
		for (final OpenOption option : options)
			if (option != StandardOpenOption.READ && option instanceof StandardOpenOption)
				throw new ReadOnlyFileSystemException();
		return closest(path, null).newByteChannel();
	}

	@Override
	public DirectoryStream<Path> newDirectoryStream(final Path dir, final DirectoryStream.Filter<? super Path> filter)
			throws IOException {
		// Checks that the target is a directory before opening the stream, so a file gives
		// NotDirectoryException.
		if (!readAttributes(dir, BasicFileAttributes.class).isDirectory())
			throw new NotDirectoryException(dir.toString());
		return closest(dir, filter).newDirectoryStream();
	}

	@Override
	public FileSystemImpl newFileSystem(final URI uri, final Map<String, ?> env) {
		// The one file system already exists, so creating another always fails.
		throw new FileSystemAlreadyExistsException(uri.toString());
	}

	@Override
	@SuppressWarnings("unchecked")
	public <A extends BasicFileAttributes> A readAttributes(final Path path, final Class<A> type,
			final LinkOption... options) throws IOException {
		// Passes only when the requested type is BasicFileAttributes itself or a supertype of it;
		// subtypes such as PosixFileAttributes are rejected.
		if (!type.isAssignableFrom(BasicFileAttributes.class))
			throw new UnsupportedOperationException(type.getName());
		return (A) closest(path, null).readAttributes();
	}

	@Override
	public Map<String, Object> readAttributes(final Path path, final String attributes, final LinkOption... options) {
		throw new UnsupportedOperationException(attributes);
	}

	@Override
	public void setAttribute(final Path path, final String attribute, final Object value, final LinkOption... options) {
		throw new ReadOnlyFileSystemException();
	}

	private ClosestFileSystemTree closest(final Path path, final DirectoryStream.Filter<? super Path> filter) {
		return FileSystemTreeImpl.closest(log, fs.getTree(), path(path), filter);
	}

	private FileSystemPath path(final Path path) {
		if (!(path instanceof FileSystemPath))
			throw new ProviderMismatchException(path.toString());
		return (FileSystemPath) path;
	}

	private final FileSystemImpl fs;
	private final Log log;
	private final String scheme;
}
