/*
 * Holds the current virtual file system in an atomic reference and answers each query by checking
 * that the Path belongs to it, then delegating to java.nio.file.Files. Edits go through the inner
 * Mutator, which snapshots the current provider, builds a new immutable tree for each edit and
 * records every touched path in a change set. On commit a new provider is built from the final
 * tree and swapped in only if the snapshot is still current; the change set is then committed
 * against the new file system. One state tracker is shared by every provider built here, so
 * listeners carry across commits.
 */
package oracle.dbtools.fs.vfs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystem;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.WatchEvent;
import java.nio.file.WatchService;
import java.nio.file.attribute.FileTime;
import java.util.ConcurrentModificationException;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import oracle.dbtools.common.util.Throwables;
import oracle.dbtools.fs.FileSystemPath;
import oracle.dbtools.fs.FileSystemProviderImpl;
import oracle.dbtools.fs.FileTreeRenderer;
import oracle.dbtools.fs.events.FileSystemEventListener;
import oracle.dbtools.fs.events.FileSystemStateTracker;
import oracle.dbtools.fs.spi.FileSystemNode;
import oracle.dbtools.fs.spi.FileSystemTree;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * An implementation of an updateable VirtualFileSystem.
 *
 */
public class VirtualFileSystemProvider implements VirtualFileSystem {
	public interface WatchEventListener {
		public void onWatchEvent(WatchEvent<Path> event);
	}
	
	/**
	 * One edit batch, holding the provider it started from, the working tree that each edit
	 * replaces, and the paths touched so far.
	 */
	public class Mutator implements VirtualFileSystem.Mutator {
		private final FileSystemStateTracker.ChangeSet changeSet;
		/**
		 * Provider that was current when this batch began; commit() compares against it to detect
		 * an intervening commit.
		 */
		private final FileSystemProviderImpl existing;
		/**
		 * Working tree; each edit replaces it with a newly built tree rather than changing it in
		 * place.
		 */
		private FileSystemTree tree;
		
		Mutator(FileSystemProviderImpl existing) {
			this.existing = existing;
			tree = existing.getFileSystem().getTree();
			changeSet = VirtualFileSystemProvider.this.watches.startChangeSet();
		}
		
		/**
		 * Returns the provider without publishing, so the working tree and the change set are
		 * simply left with this Mutator.
		 */
		@Override public VirtualFileSystem abort() { return VirtualFileSystemProvider.this; }
		@Override
		public VirtualFileSystem commit() throws IOException {
			// With no recorded path, this returns at once without building a provider or checking
			// for a concurrent commit, so even a stale empty batch succeeds.
			if (changeSet.isEmpty()) { return VirtualFileSystemProvider.this; }
			// The new provider reuses the shared tracker and the same scheme, so only the tree
			// differs from the provider it replaces.
			final FileSystemProviderImpl modified = new FileSystemProviderImpl(VirtualFileSystemProvider.this.log, URI_SCHEME, tree, watches);
			// Reference compare-and-set that succeeds only if fs still holds the provider captured
			// at modify(). Example: two Mutators are opened from provider P; the first commit
			// swaps P for P1, and the second then finds P1 instead of P and throws.
			if (VirtualFileSystemProvider.this.fs.compareAndSet(existing, modified)) {
				// Runs only after the swap succeeds, so the tracker receives the file system that
				// readers now see.
				changeSet.commit(modified.getFileSystem());
			}
			else {
				// The losing batch is not retried or merged; the caller must call modify() again
				// and redo its edits on the new state.
				throw new ConcurrentModificationException();
			}
			
			return VirtualFileSystemProvider.this; 
		}
		
		@Override
		public Mutator create(String path, CharSequence content) throws IOException {
			// The tree edit runs first, so if it throws, the path is not recorded and tree keeps
			// its previous value.
			tree = tree.modify().create(path, content).build();
			changeSet.create(path);
			return this;
		}
		
		@Override
		public Mutator create(String path, FileSystemNode node) throws IOException {
			tree = tree.modify().create(path, node).build();
			changeSet.create(path);
			return this;
		}
		
		@Override
		public Mutator create(String path, InputStream content) throws IOException {
			tree = tree.modify().create(path, content).build();
			changeSet.create(path);
			return this;
		}

		@Override
		public Mutator delete(String path) throws IOException {
			tree = tree.modify().delete(path).build();
			changeSet.delete(path);
			return this;
		}

		@Override
		public Mutator mkdirs(String path) throws IOException {
			tree = tree.modify().mkdirs(path).build();
			// Recorded as a creation of the path passed in, the same as a file creation.
			changeSet.create(path);
			return this;
		}

		@Override
		public Mutator update(String path, CharSequence content) throws IOException {
			// Updates are recorded as modifications, while create and mkdirs are recorded as
			// creations.
			tree = tree.modify().update(path, content).build();
			changeSet.modify(path);
			return this;
		}
		
		@Override
		public Mutator update(String path, FileSystemNode node) throws IOException {
			tree = tree.modify().update(path, node).build();
			changeSet.modify(path);
			return this;
		}

		@Override
		public Mutator update(String path, InputStream content) throws IOException {
			tree = tree.modify().update(path, content).build();
			changeSet.modify(path);
			return this;
		}
	}
	
	/**
	 * Current provider; it is replaced only by a successful Mutator.commit(), and each query reads
	 * it afresh.
	 */
	private final AtomicReference<FileSystemProviderImpl> fs;
	private final Log log;
	/**
	 * Created once per instance and passed to every provider built from it, including those built
	 * by commit().
	 */
	private final FileSystemStateTracker watches;
	
	private static final String URI_SCHEME = "ovfs";

	public VirtualFileSystemProvider(Log log, FileSystemTree tree) throws IOException {
		// No event listener is registered with this form.
		this(log, tree, null);
	}

	public VirtualFileSystemProvider(Log log, FileSystemTree tree, FileSystemEventListener eventListener) throws IOException {
		this.watches = new FileSystemStateTracker(log, eventListener);
		// The initial provider wraps the caller's tree directly; later trees come only from
		// Mutator edits.
		this.fs = new AtomicReference<>(new FileSystemProviderImpl(log, URI_SCHEME, tree, watches));
		this.log = log;
	}
	
	/* (non-Javadoc)
	 * @see oracle.dbtools.fs.vfs.VirtualFileSystem#exists(java.nio.file.Path, java.nio.file.LinkOption[])
	 */
	@Override
	public boolean exists(Path path, LinkOption... options) {
		try {
			// A path from another file system makes this return false instead of throwing.
			checkIsVirtualPath(path);
			return Files.exists(path, options);
		} catch (AccessDeniedException e) {
			return false;
		}
	}
	
	/* (non-Javadoc)
	 * @see oracle.dbtools.fs.vfs.VirtualFileSystem#get(java.lang.String)
	 */
	@Override
	public FileSystemPath get(String path) {
		// Passes empty varargs, so the whole path comes from the one string.
		return get(path, new String[0]);
	}
	
	/* (non-Javadoc)
	 * @see oracle.dbtools.fs.vfs.VirtualFileSystem#get(java.lang.String, java.lang.String[])
	 */
	@Override
	public FileSystemPath get(String first, String... more) {
		return (FileSystemPath) getFileSystem().getPath(first, more);
	}
	
	/* (non-Javadoc)
	 * @see oracle.dbtools.fs.vfs.VirtualFileSystem#getFileSystem()
	 */
	@Override
	public FileSystem getFileSystem() {
		// Resolves through the provider held at call time, so after a commit this returns the new
		// provider's file system.
		return fs.get().getFileSystem();
	}
	
	/* (non-Javadoc)
	 * @see oracle.dbtools.fs.vfs.VirtualFileSystem#getLastModifiedTime(java.nio.file.Path, java.nio.file.LinkOption[])
	 */
	@Override
	public FileTime getLastModifiedTime(Path path, LinkOption... options) throws IOException {
		// Unlike the boolean queries, a foreign path here passes AccessDeniedException on to the
		// caller.
		checkIsVirtualPath(path);
		return Files.getLastModifiedTime(path, options);
	}
	
	/* (non-Javadoc)
	 * @see oracle.dbtools.fs.vfs.VirtualFileSystem#isDirectory(java.nio.file.Path, java.nio.file.LinkOption[])
	 */
	@Override
	public boolean isDirectory(Path path, LinkOption... options) {
		try {
			checkIsVirtualPath(path);
			return Files.isDirectory(path, options);
		} catch (AccessDeniedException e) {
			return false;
		}
	}
	
	/* (non-Javadoc)
	 * @see oracle.dbtools.fs.vfs.VirtualFileSystem#isHidden(java.nio.file.Path)
	 */
	@Override
	public boolean isHidden(Path path) throws IOException {
		checkIsVirtualPath(path);
		return Files.isHidden(path);
	}
	
	/* (non-Javadoc)
	 * @see oracle.dbtools.fs.vfs.VirtualFileSystem#isRegularFile(java.nio.file.Path, java.nio.file.LinkOption[])
	 */
	@Override
	public boolean isRegularFile(Path path, LinkOption... options) {
		try {
			checkIsVirtualPath(path);
			return Files.isRegularFile(path, options);
		} catch (AccessDeniedException e) {
			return false;
		}
	}
	
	/* (non-Javadoc)
	 * @see oracle.dbtools.fs.vfs.VirtualFileSystem#isSameFile(java.nio.file.Path, java.nio.file.Path)
	 */
	@Override
	public boolean isSameFile(Path path, Path path2) throws IOException {
		checkIsVirtualPath(path);
		checkIsVirtualPath(path2);
		return Files.isSameFile(path, path2);
	}
	
	/* (non-Javadoc)
	 * @see oracle.dbtools.fs.vfs.VirtualFileSystem#isSymbolicLink(java.nio.file.Path)
	 */
	@Override
	public boolean isSymbolicLink(Path path) {
		try {
			checkIsVirtualPath(path);
			return Files.isSymbolicLink(path);
		} catch (AccessDeniedException e) {
			return false;
		}
	}
	
	/* (non-Javadoc)
	 * @see oracle.dbtools.fs.vfs.VirtualFileSystem#modify()
	 */
	@Override
	public Mutator modify() {
		// Snapshots the current provider; if another commit happens first, this Mutator's own
		// commit fails unless it recorded no edits.
		return new Mutator(fs.get());
	}
	
	/* (non-Javadoc)
	 * @see oracle.dbtools.fs.vfs.VirtualFileSystem#newBufferedReader(java.nio.file.Path)
	 */
	@Override
	public BufferedReader newBufferedReader(Path path) throws IOException {
		checkIsVirtualPath(path);
		// Content is decoded as UTF-8 regardless of what the file holds.
		return Files.newBufferedReader(path, StandardCharsets.UTF_8);
	}
	
	/* (non-Javadoc)
	 * @see oracle.dbtools.fs.vfs.VirtualFileSystem#newDirectoryStream(java.nio.file.Path)
	 */
	@Override
	public DirectoryStream<Path> newDirectoryStream(Path dir) throws IOException {
		checkIsVirtualPath(dir);
		return Files.newDirectoryStream(dir);
	}
	
	/* (non-Javadoc)
	 * @see oracle.dbtools.fs.vfs.VirtualFileSystem#newDirectoryStream(java.nio.file.Path, java.lang.String)
	 */
	@Override
	public DirectoryStream<Path> newDirectoryStream(Path dir, String glob) throws IOException {
		checkIsVirtualPath(dir);
		return Files.newDirectoryStream(dir, glob);
	}
	
	/* (non-Javadoc)
	 * @see oracle.dbtools.fs.vfs.VirtualFileSystem#newInputStream(java.nio.file.Path, java.nio.file.OpenOption[])
	 */
	@Override
	public InputStream newInputStream(Path path, OpenOption... options) throws IOException {
		checkIsVirtualPath(path);
		return Files.newInputStream(path, options);
	}
	
	/* (non-Javadoc)
	 * @see oracle.dbtools.fs.vfs.VirtualFileSystem#newWatchService()
	 */
	@Override
	public WatchService newWatchService() throws  IOException {
		// The watch service comes from the file system current at this call, and no path check
		// applies.
		return getFileSystem().newWatchService();
	}
	
	/* (non-Javadoc)
	 * @see oracle.dbtools.fs.vfs.VirtualFileSystem#notExists(java.nio.file.Path, java.nio.file.LinkOption[])
	 */
	@Override
	public boolean notExists(Path path, LinkOption... options) {
		try {
			checkIsVirtualPath(path);
			return Files.notExists(path, options);
		} catch (AccessDeniedException e) {
			// A foreign path yields false here too, so exists and notExists can both be false for
			// the same path.
			return false;
		}
	}
	
	/* (non-Javadoc)
	 * @see oracle.dbtools.fs.vfs.VirtualFileSystem#probeContentType(java.nio.file.Path)
	 */
	@Override
	public String probeContentType(Path path) throws IOException {
		checkIsVirtualPath(path);
		return Files.probeContentType(path);
	}
	
	/* (non-Javadoc)
	 * @see oracle.dbtools.fs.vfs.VirtualFileSystem#size(java.nio.file.Path)
	 */
	@Override
	public long size(Path path) throws IOException {
		checkIsVirtualPath(path);
		return Files.size(path);
	}
	
	@Override
	public String toString() {
		final StringBuilder b = new StringBuilder();
		final FileTreeRenderer r = new FileTreeRenderer(b);
		try {
			// Rendering starts at the root of the current file system.
			final Path root = get("/");
			r.render(root);
		}
		catch (IOException e) {
			// A rendering failure is written into the text as a stack trace rather than thrown, so
			// toString does not fail with IOException.
			Throwables.stackTrace(b, e);
		}
		return b.toString();
	}
	
	/* (non-Javadoc)
	 * @see oracle.dbtools.fs.vfs.VirtualFileSystem#walkFileTree(java.nio.file.Path, java.nio.file.FileVisitor)
	 */
	@Override
	public Path walkFileTree(Path start, FileVisitor<? super Path> visitor) throws IOException {
		// Only the start path is checked; the entries visited are reached by walking from start.
		checkIsVirtualPath(start);
		return Files.walkFileTree(start, visitor);
	}
	
	/* (non-Javadoc)
	 * @see oracle.dbtools.fs.vfs.VirtualFileSystem#walkFileTree(java.nio.file.Path, java.util.Set, int, java.nio.file.FileVisitor)
	 */
	@Override
	public Path walkFileTree(Path start, Set<FileVisitOption> options, int maxDepth, FileVisitor<? super Path> visitor) throws IOException {
		checkIsVirtualPath(start);
		return Files.walkFileTree(start, options, maxDepth, visitor);
	}
	
	// Rejects paths that do not belong to the current virtual file system
	private void checkIsVirtualPath(Path path) throws AccessDeniedException {
		// Compares by identity against the file system of the provider held at call time, so the
		// accepted file system follows each commit.
		if (path.getFileSystem() != getFileSystem()) {
			throw new AccessDeniedException(path.toString());
		}
	}
}
