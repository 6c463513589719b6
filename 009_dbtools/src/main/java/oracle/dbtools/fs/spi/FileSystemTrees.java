/*
 * Hands out the builders for making files and trees.
 */
package oracle.dbtools.fs.spi;

public interface FileSystemTrees {

    FileSystemFile.Builder fileBuilder();

    FileSystemTree.Builder treeBuilder();
}
