/*
 * Declares a read-only view over a virtual file system whose queries mirror the
 * java.nio.file.Files helpers, plus a nested Mutator for edits. Callers get a Mutator from
 * modify(), chain create, update, delete and mkdirs calls on it, then call commit() to publish the
 * edits or abort() to drop them. Both return the VirtualFileSystem to continue working with.
 */
package oracle.dbtools.fs.vfs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystem;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitor;
import java.nio.file.LinkOption;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.WatchService;
import java.nio.file.attribute.FileTime;
import java.util.Set;

import oracle.dbtools.fs.spi.FileSystemNode;
import oracle.dbtools.fs.spi.FileSystemTree;

/**
 * An interface to an immutable filesystem that can be modified via a {@link Mutator}.
 *
 */
public interface VirtualFileSystem {
	public boolean exists(Path path, LinkOption... options);
	public Path get(String path);
	public Path get(String first, String... more);
	public FileSystem getFileSystem();
	public FileTime getLastModifiedTime(Path path, LinkOption... options) throws IOException;
	public boolean isDirectory(Path path, LinkOption... options);
	public boolean isHidden(Path path) throws IOException;
	public boolean isRegularFile(Path path, LinkOption... options);
	public boolean isSameFile(Path path, Path path2) throws IOException;
	public boolean isSymbolicLink(Path path);
	/**
	 * Returns a new edit batch; because each of its edit methods returns a Mutator, calls can be
	 * chained before commit() or abort().
	 */
	public Mutator modify();
	
	public BufferedReader newBufferedReader(Path path) throws IOException;
	public DirectoryStream<Path> newDirectoryStream(Path dir) throws IOException;
	public DirectoryStream<Path> newDirectoryStream(Path dir, String glob) throws IOException;
	public WatchService newWatchService() throws UnsupportedOperationException, IOException;
	public InputStream newInputStream(Path path, OpenOption... options) throws IOException;
	public boolean notExists(Path path, LinkOption... options);
	public String probeContentType(Path path) throws IOException;
	public long size(Path path) throws IOException;
	public Path walkFileTree(Path start, FileVisitor<? super Path> visitor) throws IOException;
	public Path walkFileTree(Path start, Set<FileVisitOption> options, int maxDepth, FileVisitor<? super Path> visitor) throws IOException;
	
	/**
	 * Adds String-path edits to the tree-level mutator; each edit may throw IOException, so a
	 * failure can stop a chain part way through.
	 */
	public interface Mutator extends FileSystemTree.Mutator {
		public VirtualFileSystem abort();
		/**
		 * Unlike abort(), this may throw IOException, so callers must handle a failed publish.
		 */
		public VirtualFileSystem commit() throws IOException;

		/**
		 * Each of create and update has three overloads, taking text, a prebuilt node or a stream
		 * as the content.
		 */
		public Mutator create(String path, CharSequence content) throws IOException;
		public Mutator create(String path, FileSystemNode node) throws IOException;
		public Mutator create(String path, InputStream content) throws IOException;
		public Mutator delete(String path) throws IOException;
		public Mutator mkdirs(String path) throws IOException;
		public Mutator update(String path, CharSequence content) throws IOException;
		public Mutator update(String path, FileSystemNode node) throws IOException;
		public Mutator update(String path, InputStream content) throws IOException;
	}
}
