/*
 * Gives the plugin framework builders for single files and for whole trees, each call delegating
 * to FileSystemTreeImpl.
 */
package oracle.dbtools.fs;

import oracle.dbtools.fs.spi.FileSystemFile;
import oracle.dbtools.fs.spi.FileSystemTree;
import oracle.dbtools.fs.spi.FileSystemTrees;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Hands out builders of in-memory files and trees.
 */
@Provides
public class FileSystemTreesProvider implements FileSystemTrees {

	@Override
	public FileSystemFile.Builder fileBuilder() {
		return FileSystemTreeImpl.fileBuilder();
	}

	@Override
	public FileSystemTree.Builder treeBuilder() {
		// A fresh tree builder comes from modifying the tree that empty() answers.
		return FileSystemTreeImpl.empty().modify();
	}
}
