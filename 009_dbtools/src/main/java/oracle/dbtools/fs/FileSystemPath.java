/*
 * Models paths of the in-memory file system as an absolute flag plus a list of names, immutable
 * once built. Paths are made by parse or through Builder, whose push splits on "/" and drops empty
 * parts, so a name made that way is never empty. Comparison, prefix and suffix tests, resolve and
 * relativize all work on the name lists, and normalize resolves "." and ".." by text alone.
 * toRealPath and toUri reach back to the provider for the access check and the scheme.
 */
package oracle.dbtools.fs;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An immutable path of a {@link FileSystemImpl}: an optional root "/" followed by names separated
 * by "/".
 */
public final class FileSystemPath implements Path {

	/**
	 * Edits a copy of a path's names.
	 */
	public static final class Builder {

		private Builder(final FileSystemPath path) {
			this.fs = path.fs;
			this.absolute = path.absolute;
			// Works on a copy, so editing never alters the path it came from.
			this.names = new ArrayList<>(path.names);
		}

		public Builder absolute(final boolean absolute) {
			this.absolute = absolute;
			return this;
		}

		public FileSystemPath build() {
			return new FileSystemPath(fs, absolute, names);
		}

		public Builder popFirst() {
			if (!names.isEmpty())
				names.remove(0);
			return this;
		}

		/**
		 * Appends every name of the given path, whether or not it is absolute.
		 */
		public Builder push(final Path path) {
			// Only the names are taken; the root of an absolute argument is not appended, so
			// pushing "/x" onto "a" gives "a/x".
			for (final Path name : path)
				push(name.toString());
			return this;
		}

		public Builder push(final String name) {
			// Each part between slashes is one name: "a//b/" adds a and b.
			for (final String part : name.split("/"))
				if (!part.isEmpty())
					names.add(part);
			return this;
		}

		private boolean absolute;
		private final FileSystemImpl fs;
		private final List<String> names;
	}

	FileSystemPath(final FileSystemImpl fs, final boolean absolute, final List<String> names) {
		this.fs = fs;
		this.absolute = absolute;
		// Copied into an unmodifiable list so later changes to the caller's list, such as a
		// Builder's, cannot reach this path.
		this.names = Collections.unmodifiableList(new ArrayList<>(names));
	}

	/**
	 * Parses text such as "/a/b" or "a/b"; empty names are dropped.
	 */
	static FileSystemPath parse(final FileSystemImpl fs, final String text) {
		// The leading slash alone decides absoluteness: "" is an empty relative path and "/" is
		// the root.
		return new FileSystemPath(fs, text.startsWith("/"), Collections.emptyList()).modify().push(text).build();
	}

	@Override
	public int compareTo(final Path other) {
		// Ordered by text, so "/a" sorts before "a", and paths of other file systems compare by
		// their strings as well.
		return toString().compareTo(other.toString());
	}

	@Override
	public boolean endsWith(final Path other) {
		final FileSystemPath path = of(other);
		// An absolute suffix matches only the whole, equal path.
		if (path.absolute)
			return equals(path);
		final int offset = names.size() - path.names.size();
		return offset >= 0 && names.subList(offset, names.size()).equals(path.names);
	}

	@Override
	public boolean equals(final Object obj) {
		if (!(obj instanceof FileSystemPath))
			return false;
		final FileSystemPath other = (FileSystemPath) obj;
		return absolute == other.absolute && names.equals(other.names);
	}

	@Override
	public FileSystemPath getFileName() {
		return names.isEmpty() ? null : getName(names.size() - 1);
	}

	@Override
	public FileSystemImpl getFileSystem() {
		return fs;
	}

	@Override
	public FileSystemPath getName(final int index) {
		return subpath(index, index + 1);
	}

	@Override
	public int getNameCount() {
		return names.size();
	}

	@Override
	public FileSystemPath getParent() {
		// A single relative name has no parent, while "/a" has the root "/" as its parent.
		if (names.isEmpty() || (!absolute && names.size() == 1))
			return null;
		return new FileSystemPath(fs, absolute, names.subList(0, names.size() - 1));
	}

	@Override
	public FileSystemPath getRoot() {
		return absolute ? new FileSystemPath(fs, true, Collections.emptyList()) : null;
	}

	@Override
	public int hashCode() {
		// Uses the same two fields as equals, so equal paths have equal hashes.
		return names.hashCode() + (absolute ? 1 : 0);
	}

	@Override
	public boolean isAbsolute() {
		return absolute;
	}

	/**
	 * True for "/" alone.
	 */
	public boolean isRoot() {
		return absolute && names.isEmpty();
	}

	public Builder modify() {
		return new Builder(this);
	}

	@Override
	public FileSystemPath normalize() {
		final List<String> normal = new ArrayList<>();
		for (final String name : names) {
			if (".".equals(name))
				continue;
			// ".." cancels the last kept name unless that is itself ".."; at the start of an
			// absolute path it is dropped, at the start of a relative one kept. Example:
			// "/a/../../b" gives "/b", while "../a/.." gives "..".
			if ("..".equals(name) && !normal.isEmpty() && !"..".equals(normal.get(normal.size() - 1)))
				normal.remove(normal.size() - 1);
			else if (!("..".equals(name) && absolute))
				normal.add(name);
		}
		return new FileSystemPath(fs, absolute, normal);
	}

	@Override
	public WatchKey register(final WatchService watcher, final WatchEvent.Kind<?>[] events,
			final WatchEvent.Modifier... modifiers) throws IOException {
		throw new UnsupportedOperationException();
	}

	/**
	 * For /a and /a/b/c gives b/c; names of this path not shared with the other become "..".
	 */
	@Override
	public FileSystemPath relativize(final Path other) {
		final FileSystemPath path = of(other);
		if (absolute != path.absolute)
			throw new IllegalArgumentException(other.toString());
		// Counts the leading equal names, then climbs out of the rest of this path. For /a/x and
		// /a/b/c, common is 1, giving "../b/c". Neither path is normalized first.
		int common = 0;
		while (common < names.size() && common < path.names.size()
				&& names.get(common).equals(path.names.get(common)))
			++common;
		final List<String> relative = new ArrayList<>();
		for (int i = common; i < names.size(); ++i)
			relative.add("..");
		relative.addAll(path.names.subList(common, path.names.size()));
		return new FileSystemPath(fs, false, relative);
	}

	@Override
	public FileSystemPath resolve(final Path other) {
		final FileSystemPath path = of(other);
		if (path.absolute)
			return path;
		return modify().push(path).build();
	}

	@Override
	public boolean startsWith(final Path other) {
		final FileSystemPath path = of(other);
		// Needs the same absoluteness, so "/a" does not start with "a"; the root "/" starts every
		// absolute path.
		return absolute == path.absolute && path.names.size() <= names.size()
				&& names.subList(0, path.names.size()).equals(path.names);
	}

	@Override
	public FileSystemPath subpath(final int beginIndex, final int endIndex) {
		// Always relative, even for index 0 of an absolute path.
		return new FileSystemPath(fs, false, names.subList(beginIndex, endIndex));
	}

	@Override
	public FileSystemPath toAbsolutePath() {
		return absolute ? this : modify().absolute(true).build();
	}

	@Override
	public FileSystemPath toRealPath(final LinkOption... options) throws IOException {
		// The access check runs against the provider's tree, and whatever it throws is passed on.
		final FileSystemPath real = toAbsolutePath().normalize();
		fs.provider().checkAccess(real);
		return real;
	}

	@Override
	public String toString() {
		return (absolute ? "/" : "") + String.join("/", names);
	}

	@Override
	public URI toUri() {
		try {
			// The URI uses the absolute text as its path; a URISyntaxException is rethrown
			// unchecked.
			return new URI(fs.provider().getScheme(), null, toAbsolutePath().toString(), null);
		} catch (final URISyntaxException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Paths of other file systems are read by their text.
	 */
	private FileSystemPath of(final Path other) {
		return other instanceof FileSystemPath ? (FileSystemPath) other : parse(fs, other.toString());
	}

	private final boolean absolute;
	private final FileSystemImpl fs;
	private final List<String> names;
}
