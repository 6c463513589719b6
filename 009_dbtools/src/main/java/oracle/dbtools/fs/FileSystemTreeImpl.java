/*
 * Implements the in-memory directory tree behind the file system: immutable trees mapping names to
 * files or subtrees, files holding byte arrays, and read-only channels over those bytes. A change
 * goes through a Builder that edits a copy of one tree's child map and recurses into subtrees,
 * rebuilding each tree on the changed path and returning untouched ones as they were. Reads start
 * at closest, which normalizes the target to an absolute path and walks from the root with
 * ClosestFileSystemTree. Attributes of trees and files are made on demand from the node, its size
 * and its modified time.
 */
package oracle.dbtools.fs;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.NonWritableChannelException;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileSystemException;
import java.nio.file.NoSuchFileException;
import java.nio.file.NotDirectoryException;
import java.nio.file.Path;
import java.nio.file.ReadOnlyFileSystemException;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.fs.spi.FileSystemFile;
import oracle.dbtools.fs.spi.FileSystemNode;
import oracle.dbtools.fs.spi.FileSystemTree;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * An immutable in-memory directory: its children are files, trees or other hierarchies, kept by
 * name. Changes build new trees and leave this one as it is.
 */
public final class FileSystemTreeImpl implements FileSystemTree {

	/**
	 * Collects changes to a copy of the children; nested paths rebuild each tree on the way.
	 */
	public static final class Builder implements FileSystemTree.Builder {

		private Builder(final FileSystemTreeImpl existing) {
			this.existing = existing;
			// A sorted copy, so edits never reach the immutable map of the existing tree.
			this.children = new TreeMap<>(existing.children);
		}

		@Override
		public FileSystemTreeImpl build() {
			// An unchanged builder hands back the same tree instance, and edit relies on that
			// identity to tell whether a parent must be rebuilt; a changed one gets a fresh
			// modified time.
			return changed ? new FileSystemTreeImpl(children, now()) : existing;
		}

		@Override
		public Builder clear() {
			// Clearing an already empty tree is not a change.
			changed |= !children.isEmpty();
			children.clear();
			return this;
		}

		@Override
		public Builder create(final String relativePath, final CharSequence node) throws IOException {
			// Wraps the text in a new file first, then creates it like any other node.
			return create(relativePath, fileBuilder().content(node).build());
		}

		@Override
		public Builder create(final String relativePath, final FileSystemNode node) throws IOException {
			return edit(relativePath, names(relativePath), Edit.CREATE, node);
		}

		@Override
		public Builder create(final String relativePath, final InputStream is) throws IOException {
			return create(relativePath, fileBuilder().content(is).build());
		}

		@Override
		public Builder delete(final String relativePath) throws IOException {
			// Deleting a directory removes it and everything under it in one step.
			return edit(relativePath, names(relativePath), Edit.DELETE, null);
		}

		/**
		 * Creates each missing directory on the path; an existing directory is left as it is.
		 */
		@Override
		public Builder mkdirs(final String relativePath) throws IOException {
			return edit(relativePath, names(relativePath), Edit.MKDIRS, null);
		}

		@Override
		public Builder update(final String relativePath, final CharSequence node) throws IOException {
			return update(relativePath, fileBuilder().content(node).build());
		}

		@Override
		public Builder update(final String relativePath, final FileSystemNode node) throws IOException {
			// Update replaces whatever entry has the name, so a directory can be replaced by a
			// file.
			return edit(relativePath, names(relativePath), Edit.UPDATE, node);
		}

		@Override
		public Builder update(final String relativePath, final InputStream is) throws IOException {
			return update(relativePath, fileBuilder().content(is).build());
		}

		/**
		 * Create needs an existing parent and no entry of that name; update and delete need an
		 * existing entry.
		 */
		private Builder edit(final String path, final List<String> names, final Edit edit, final FileSystemNode node)
				throws IOException {
			// An empty name list means the tree itself: mkdirs has nothing to do, and any other
			// edit fails.
			if (names.isEmpty()) {
				if (edit == Edit.MKDIRS)
					return this;
				throw new FileSystemException(path, null, "is the root");
			}
			final String name = names.get(0);
			final FileSystemNode current = children.get(name);
			// Last name reached: the edit applies to this builder's own children.
			if (names.size() == 1) {
				if (current == null && edit != Edit.CREATE && edit != Edit.MKDIRS)
					throw new NoSuchFileException(path);
				if (current != null && edit == Edit.CREATE)
					throw new FileAlreadyExistsException(path);
				// An existing directory satisfies mkdirs without a change; an existing file blocks
				// it.
				if (edit == Edit.MKDIRS) {
					if (current != null) {
						if (!current.type().hasChildren())
							throw new FileAlreadyExistsException(path);
						return this;
					}
					// Each directory made here is the shared EMPTY instance, so it carries EMPTY's
					// modified time, and its readAttributes gives the same file key as any other
					// such directory.
					children.put(name, EMPTY);
				} else if (edit == Edit.DELETE) {
					children.remove(name);
				} else {
					children.put(name, node);
				}
				changed = true;
				return this;
			}
			// Only mkdirs makes a missing middle directory; create, update and delete on "a/b/c"
			// fail with NoSuchFileException if "a" or "a/b" is missing.
			final FileSystemNode sub = (current == null && edit == Edit.MKDIRS) ? EMPTY : current;
			if (sub == null)
				throw new NoSuchFileException(path);
			if (!sub.type().hasChildren())
				throw new NotDirectoryException(path);
			// A directory node of another kind cannot be rebuilt by this builder, so edits below
			// it are refused.
			if (!(sub instanceof FileSystemTreeImpl))
				throw new ReadOnlyFileSystemException();
			// The whole path is passed down only for exception messages; the remaining names drive
			// the recursion.
			final FileSystemTreeImpl modified = ((FileSystemTreeImpl) sub).modify()
					.edit(path, names.subList(1, names.size()), edit, node).build();
			// Identity comparison: when nothing below changed, build returned the same subtree,
			// and this tree stays unchanged too.
			if (modified != current) {
				children.put(name, modified);
				changed = true;
			}
			return this;
		}

		private boolean changed;
		private final SortedMap<String, FileSystemNode> children;
		private final FileSystemTreeImpl existing;
	}

	/**
	 * Builds an in-memory file; text is stored as UTF-8.
	 */
	static final class FileBuilder implements FileSystemFile.Builder {

		private FileBuilder(final byte[] content) {
			this.content = content;
		}

		@Override
		public FileSystemFile build() {
			// Each build makes a new file stamped with the current time; a file from modify with
			// no content call keeps sharing the original array.
			return new File(content, now());
		}

		@Override
		public FileBuilder content(final byte[] content) {
			// Cloned so later changes to the caller's array cannot alter the file.
			this.content = content.clone();
			return this;
		}

		@Override
		public FileBuilder content(final CharSequence content) {
			this.content = content.toString().getBytes(StandardCharsets.UTF_8);
			return this;
		}

		@Override
		public FileBuilder content(final InputStream content) throws IOException {
			// Reads to the end of the stream; the stream is not closed here.
			this.content = content.readAllBytes();
			return this;
		}

		@Override
		public FileBuilder content(final Readable content) throws IOException {
			final StringBuilder text = new StringBuilder();
			final CharBuffer buffer = CharBuffer.allocate(4096);
			// The buffer is flipped to read what was filled, then cleared for the next pass; 5000
			// characters may arrive as 4096 and then 904, and are finally encoded through
			// content(CharSequence).
			while (content.read(buffer) != -1) {
				buffer.flip();
				text.append(buffer);
				buffer.clear();
			}
			return content(text);
		}

		@Override
		public FileBuilder content(final ReadableByteChannel content) throws IOException {
			// The channel is read through an input stream until its end.
			return content(Channels.newInputStream(content));
		}

		private byte[] content;
	}

	FileSystemTreeImpl(final SortedMap<String, FileSystemNode> children, final FileTime modified) {
		// Copied into an unmodifiable sorted map, so the tree cannot change after construction.
		this.children = Collections.unmodifiableSortedMap(new TreeMap<>(children));
		this.modified = modified;
	}

	/**
	 * Child names in sorted order.
	 */
	public Iterable<String> children() {
		return children.keySet();
	}

	@Override
	public void close() {
	}

	/**
	 * The child of that name, or null.
	 */
	public FileSystemNode get(final String name) {
		return children.get(name);
	}

	@Override
	public Builder modify() {
		return new Builder(this);
	}

	@Override
	public SeekableByteChannel newByteChannel(final FileSystemPath path) throws IOException {
		// Methods taking a path resolve it with this tree as the root and log to the fallback log.
		return closest(FallbackLog.log(), this, path, null).newByteChannel();
	}

	@Override
	public DirectoryStream<Path> newDirectoryStream(final FileSystemPath path,
			final DirectoryStream.Filter<? super Path> filter) throws IOException {
		return closest(FallbackLog.log(), this, path, filter).newDirectoryStream();
	}

	@Override
	public BasicFileAttributes readAttributes() {
		// Directories report size 0 and their own build time.
		return new Attributes(this, 0, modified);
	}

	@Override
	public BasicFileAttributes readAttributes(final FileSystemPath path) throws IOException {
		return closest(FallbackLog.log(), this, path, null).readAttributes();
	}

	@Override
	public String toString() {
		return children.toString();
	}

	@Override
	public Type type() {
		return Type.DIRECTORY;
	}

	/**
	 * Finds the deepest tree under the given one on the way to the target; paths are taken from
	 * the tree's root.
	 */
	static ClosestFileSystemTree closest(final Log log, final FileSystemTree tree, final FileSystemPath target,
			final DirectoryStream.Filter<? super Path> filter) {
		// Relative targets are made absolute and normalized first, so "a/../b" and "/b" reach the
		// same node.
		final FileSystemPath absolute = target.toAbsolutePath().normalize();
		final ClosestFileSystemTree closest = new ClosestFileSystemTree(log, absolute, filter);
		closest.visit(absolute.getRoot(), tree);
		return closest;
	}

	static FileSystemTreeImpl empty() {
		return EMPTY;
	}

	static FileBuilder fileBuilder() {
		return new FileBuilder(new byte[0]);
	}

	private static List<String> names(final String path) {
		// Empty parts from leading, trailing or doubled slashes are dropped; "" and "/" give no
		// names, which edit treats as the root.
		final List<String> names = new ArrayList<>(Arrays.asList(path.split("/")));
		names.removeIf(String::isEmpty);
		return names;
	}

	private static FileTime now() {
		// Wall-clock milliseconds; every modified time in this code comes from here.
		return FileTime.fromMillis(System.currentTimeMillis());
	}

	private final SortedMap<String, FileSystemNode> children;
	private final FileTime modified;

	/**
	 * Created once at class load and shared by every empty tree handed out by empty() or made by
	 * mkdirs.
	 */
	private static final FileSystemTreeImpl EMPTY = new FileSystemTreeImpl(new TreeMap<>(), now());

	private enum Edit {
		CREATE, DELETE, MKDIRS, UPDATE
	}

	/**
	 * Attributes of an in-memory node; the node itself is the file key.
	 */
	private static final class Attributes implements BasicFileAttributes {

		Attributes(final FileSystemNode node, final long size, final FileTime modified) {
			this.node = node;
			this.size = size;
			this.modified = modified;
		}

		@Override
		public FileTime creationTime() {
			// Creation, access and modified time are all the node's one modified time.
			return modified;
		}

		@Override
		public Object fileKey() {
			return node;
		}

		@Override
		public boolean isDirectory() {
			return node.type().hasChildren();
		}

		@Override
		public boolean isOther() {
			return false;
		}

		@Override
		public boolean isRegularFile() {
			// Any node without children counts as a regular file, so isOther is never true.
			return !node.type().hasChildren();
		}

		@Override
		public boolean isSymbolicLink() {
			return false;
		}

		@Override
		public FileTime lastAccessTime() {
			return modified;
		}

		@Override
		public FileTime lastModifiedTime() {
			return modified;
		}

		@Override
		public long size() {
			return size;
		}

		private final FileTime modified;
		private final FileSystemNode node;
		private final long size;
	}

	/**
	 * An in-memory file.
	 */
	private static final class File implements FileSystemFile {

		File(final byte[] content, final FileTime modified) {
			this.content = content;
			this.modified = modified;
		}

		@Override
		public FileBuilder modify() {
			return new FileBuilder(content);
		}

		@Override
		public SeekableByteChannel newByteChannel() {
			return new ContentChannel(content);
		}

		@Override
		public BasicFileAttributes readAttributes() {
			return new Attributes(this, content.length, modified);
		}

		@Override
		public Type type() {
			return Type.FILE;
		}

		private final byte[] content;
		private final FileTime modified;
	}

	/**
	 * A read-only channel over a byte array.
	 */
	private static final class ContentChannel implements SeekableByteChannel {

		ContentChannel(final byte[] content) {
			this.content = content;
		}

		@Override
		public void close() {
			// Closing again has no further effect; every later position, read or size call throws
			// ClosedChannelException.
			open = false;
		}

		@Override
		public boolean isOpen() {
			return open;
		}

		@Override
		public long position() throws IOException {
			check();
			return position;
		}

		@Override
		public ContentChannel position(final long newPosition) throws IOException {
			check();
			if (newPosition < 0)
				throw new IllegalArgumentException();
			// Positions past the end are clamped to the length; the min comes before the int cast,
			// so large values cannot overflow it.
			position = (int) Math.min(newPosition, content.length);
			return this;
		}

		@Override
		public int read(final ByteBuffer dst) throws IOException {
			check();
			// End of content answers -1. With 10 bytes, position 8 and 5 bytes free in dst, two
			// bytes are read and the next call answers -1.
			if (position >= content.length)
				return -1;
			final int count = Math.min(dst.remaining(), content.length - position);
			dst.put(content, position, count);
			position += count;
			return count;
		}

		@Override
		public long size() throws IOException {
			check();
			return content.length;
		}

		@Override
		public SeekableByteChannel truncate(final long size) {
			throw new NonWritableChannelException();
		}

		@Override
		public int write(final ByteBuffer src) {
			throw new NonWritableChannelException();
		}

		private void check() throws ClosedChannelException {
			if (!open)
				throw new ClosedChannelException();
		}

		private final byte[] content;
		private boolean open = true;
		private int position;
	}
}
