/*
 * Resolves a target path across mounted file-system trees. As a FileSystemNodeVisitor it is first
 * walked over the trees, keeping the deepest tree whose path is a prefix of the target; only after
 * that walk can it open a byte channel, list a directory or read attributes. Each of those
 * operations works on the part of the target below that tree. A single remaining name is looked up
 * directly in the tree, while a longer remainder is handed to the child hierarchy named by its
 * first component, with that component removed.
 */
package oracle.dbtools.fs;

import java.io.Closeable;
import java.io.IOException;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.DirectoryStream;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Iterator;

import oracle.dbtools.common.util.M2NIterator;
import oracle.dbtools.fs.spi.FileSystemFile;
import oracle.dbtools.fs.spi.FileSystemHierarchy;
import oracle.dbtools.fs.spi.FileSystemNode;
import oracle.dbtools.fs.spi.FileSystemTree;
import oracle.dbtools.plugin.api.logging.Log;

final class ClosestFileSystemTree extends FileSystemNodeVisitor {

	ClosestFileSystemTree (Log log, FileSystemPath target) {
		this(log, target, AcceptAll.INSTANCE);
	}
	
	ClosestFileSystemTree (Log log, FileSystemPath target, DirectoryStream.Filter<? super Path> filter) {
		this.log = log;
		this.target = target;
		this.filter = normalize(filter);
	}
	
	/**
	 * Throws when the target is a mounted tree itself, since the root of a tree cannot be opened
	 * as a file.
	 */
	SeekableByteChannel newByteChannel () throws IOException {
		if (target.equals(closestPath))
			throw new NotFileException(target.toString());
		
		FileSystemPath remainingPath = remainingPath();

		// Optimize for the base case where the remaining path is just one name
		if (remainingPath.getNameCount() == 1 && closestTree instanceof FileSystemTreeImpl) {
			// With /a as the closest tree and /a/f as the target, the remainder is /f, and f is
			// looked up directly among the nodes of that tree.
			String name = remainingPath.getFileName().toString();
			FileSystemNode node = ((FileSystemTreeImpl)closestTree).get(name);
			if (node == null)
				throw new NoSuchFileException(target.toString());
			// A node that has children is a directory, so opening it as a channel is refused.
			if (node.type().hasChildren())
				throw new NotFileException(target.toString());
			return ((FileSystemFile)node).newByteChannel();
		}

		// Otherwise, we go one level at a time.
		String name = remainingPath.getName(0).toString();
		// For a deeper remainder such as /b/c/f, the first name b must be a hierarchy, which then
		// resolves the rest of the path, c and then f. Any other node, or no node at all, means
		// the target does not exist.
		FileSystemNode node = ((FileSystemTreeImpl)closestTree).get(name);
		if (!(node instanceof FileSystemHierarchy))
			throw new NoSuchFileException(target.toString());
		FileSystemHierarchy hierarchy = (FileSystemHierarchy)node;
		FileSystemPath path = remainingPath.modify().popFirst().build();
		return hierarchy.newByteChannel(path);
	}
	
	DirectoryStream<Path> newDirectoryStream () throws IOException {
		FileSystemPath remainingPath = remainingPath();

		// base case - directory is directly in this tree
		if (remainingPath.isRoot() && closestTree instanceof FileSystemTreeImpl) {
			// An empty remainder means the target is the root of the tree itself, so the child
			// names of that tree are listed directly.
			Iterable<String> children = ((FileSystemTreeImpl)closestTree).children();
			return new DirStream(log, target, children, filter);
		}

		// get subtree directory stream
		String name = remainingPath.getName(0).toString();
		FileSystemNode node = ((FileSystemTreeImpl)closestTree).get(name);
		if (!(node instanceof FileSystemHierarchy))
			throw new NoSuchFileException(target.toString());
		FileSystemHierarchy hierarchy = (FileSystemHierarchy)node;
		FileSystemPath path = remainingPath.modify().popFirst().build();
		// The full path of the hierarchy, for example /a/b when the tree is at /a and its child b
		// is a hierarchy. It is used to turn the relative results of the hierarchy back into full
		// paths.
		FileSystemPath hierarchyBase = closestPath.modify().push(name).build();
		// The caller's filter expects full paths, so each relative entry from the hierarchy is
		// prefixed with hierarchyBase before the filter sees it.
		DirectoryStream.Filter<? super Path> pathFilter = new HierarchyPathFilter(hierarchyBase, filter);
		Iterable<Path> children = hierarchy.newDirectoryStream(path, pathFilter);
		return new HierarchyStream(hierarchyBase, children);
	}
	
	BasicFileAttributes readAttributes () throws IOException {
		if (target.equals(closestPath))
			return closestTree.readAttributes();
		
		FileSystemPath remainingPath = remainingPath();

		// Optimize for the base case where the remaining path is just one name
		if (remainingPath.getNameCount() == 1 && closestTree instanceof FileSystemTreeImpl) {
			String name = remainingPath.getFileName().toString();
			FileSystemNode node = ((FileSystemTreeImpl)closestTree).get(name);
			if (node == null)
				throw new NoSuchFileException(target.toString());
			return node.readAttributes();
		}

		// Otherwise, we go one level at a time.
		String name = remainingPath.getName(0).toString();
		FileSystemNode node = ((FileSystemTreeImpl)closestTree).get(name);
		if (!(node instanceof FileSystemHierarchy))
			throw new NoSuchFileException(target.toString());
		FileSystemHierarchy hierarchy = (FileSystemHierarchy)node;
		FileSystemPath path = remainingPath.modify().popFirst().build();
		return hierarchy.readAttributes(path);
	}
	
	FileSystemPath remainingPath () {
		if (closestPath == null)
			return target;
		// For closestPath /a and target /a/b/c, relativize gives b/c, which is then made absolute
		// as /b/c. A null closestPath leaves the whole target as the remainder.
		return closestPath.relativize(target).modify().absolute(true).build();
	}


	@Override
	boolean visitTree (FileSystemPath path, FileSystemTree dir) {
		// Keeps the deepest matching tree whatever the visiting order. With trees at / and /a and
		// target /a/b, /a wins because it has more names than /.
		if (target.startsWith(path) && (closestPath == null || path.getNameCount() > closestPath.getNameCount())) {
			closestPath = path;
			closestTree = dir;
		}
		// Returns false once a tree exactly at the target has been recorded, and true otherwise.
		return !target.equals(closestPath);
	}

	/**
	 * A null filter is replaced by one that accepts everything, so later code never has to check
	 * for null.
	 */
	private static final DirectoryStream.Filter<? super Path> normalize (DirectoryStream.Filter<? super Path> filter) {
		if (filter == null)
			return AcceptAll.INSTANCE;
		return filter;
	}

	
	FileSystemPath closestPath = null;
	FileSystemTree closestTree = null;
	private final DirectoryStream.Filter<? super Path> filter;
	private final Log log;
	private final FileSystemPath target;
	
	private static class AcceptAll implements DirectoryStream.Filter<Path> {
		@Override
		public boolean accept (Path entry) throws IOException {
			return true;
		}
		static final DirectoryStream.Filter<? super Path> INSTANCE = new AcceptAll();
	};

	private static class DirIterator extends M2NIterator<String, Path> {

		DirIterator (Log log, FileSystemPath base, Iterator<String> children, DirectoryStream.Filter<? super Path> filter) {
			super(children);
			this.log = log;
			this.base = base;
			this.filter = filter;
		}
		
		/**
		 * Builds the full path of each child name under the listed directory and passes it to add
		 * only when the filter accepts it.
		 */
		@Override
		protected void process (String child) {
			FileSystemPath path = base.modify().push(child).build();
			try {
				if (filter.accept(path))
					super.add(path);
			}

			// A failing filter is logged and the entry is skipped.
			catch (IOException e) {
				log.fine(e);
			}
		}
		
		private final FileSystemPath base;
		private final DirectoryStream.Filter<? super Path> filter;
		private final Log log;
	}
	
	private static class DirStream implements DirectoryStream<Path> {
		
		DirStream (Log log, FileSystemPath base, Iterable<String> children, DirectoryStream.Filter<? super Path> filter) {
			iter = new DirIterator(log, base, children.iterator(), filter);
		}

		@Override
		public void close () throws IOException {}

		@Override
		public Iterator<Path> iterator () {
			return iter;
		}
		private final DirIterator iter;
		
	}

	private static class HierarchyIterator extends M2NIterator<Path, Path> {

		HierarchyIterator (FileSystemPath base, Iterator<Path> children) {
			super(children);
			this.base = base;
		}
		
		@Override
		protected void process (Path child) {
			// Rebuilds each relative path returned by the hierarchy as a full path under base. No
			// filtering is done here, because the filter was already passed to the hierarchy along
			// with the path.
			FileSystemPath path = base.modify().push(child).build();
			super.add(path);
		}
		
		private final FileSystemPath base;
		
	}

	private final static class HierarchyPathFilter implements DirectoryStream.Filter<Path> {
		private HierarchyPathFilter (FileSystemPath filterBase, DirectoryStream.Filter<? super Path> filter) {
			this.filterBase = filterBase;
			this.filter = filter;
		}
		
		@Override
		public boolean accept (Path hierarchyPath) throws IOException {
			FileSystemPath absPath = filterBase.modify().push(hierarchyPath).build();
			return filter.accept(absPath);
		}
		private final DirectoryStream.Filter<? super Path> filter;
		private final FileSystemPath filterBase;
	}
	
	private static class HierarchyStream implements DirectoryStream<Path> {
		
		HierarchyStream (FileSystemPath base, Iterable<Path> children) {
			this.children = children;
			iter = new HierarchyIterator(base, children.iterator());
		}

		@Override
		public void close () throws IOException {
			// Passes close on to the hierarchy's listing when that listing is Closeable; otherwise
			// nothing is released.
			if (children instanceof Closeable)
				((Closeable)children).close();
		}

		@Override
		public Iterator<Path> iterator () {
			return iter;
		}
		private final Iterable<Path> children;
		private final HierarchyIterator iter;
		
	}
}
