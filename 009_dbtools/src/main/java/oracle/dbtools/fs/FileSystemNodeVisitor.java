package oracle.dbtools.fs;

import oracle.dbtools.fs.spi.FileSystemNode;
import oracle.dbtools.fs.spi.FileSystemTree;

/**
 * Walks the trees of a hierarchy from its root, depth first.
 */
abstract class FileSystemNodeVisitor {

	/**
	 * Visits the node at the path and, while {@link #visitTree} answers true, the trees below it.
	 * Answers false once the walk was stopped.
	 */
	final boolean visit(final FileSystemPath path, final FileSystemNode node) {
		// Files are not walked; answering true lets the walk go on to their siblings.
		if (!(node instanceof FileSystemTree))
			return true;
		if (!visitTree(path, (FileSystemTree) node))
			return false;
		// Only FileSystemTreeImpl can list its children. Other trees are passed to visitTree but
		// not descended into.
		if (node instanceof FileSystemTreeImpl) {
			final FileSystemTreeImpl tree = (FileSystemTreeImpl) node;
			// Children come in sorted order, so siblings are visited by name.
			for (final String name : tree.children())
				if (!visit(path.modify().push(name).build(), tree.get(name)))
					return false;
		}
		return true;
	}

	/**
	 * Answers whether the walk continues.
	 */
	abstract boolean visitTree(FileSystemPath path, FileSystemTree tree);
}
