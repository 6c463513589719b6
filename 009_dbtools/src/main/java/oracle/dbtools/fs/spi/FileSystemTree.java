/*
 * Defines a hierarchy that is changed through a builder. The builder's create, update, delete and
 * mkdirs calls take paths relative to the tree, and build produces the resulting tree. Node
 * content can be given as text, as another node, or as stream content.
 */
package oracle.dbtools.fs.spi;

import java.io.IOException;
import java.io.InputStream;

public interface FileSystemTree extends FileSystemHierarchy {

    Builder modify();

    public static interface Mutator {

        Mutator create(String relativePath, CharSequence node) throws IOException;

        Mutator create(String relativePath, FileSystemNode node) throws IOException;

        Mutator create(String relativePath, InputStream is) throws IOException;

        Mutator delete(String relativePath) throws IOException;

        Mutator mkdirs(String relativePath) throws IOException;

        Mutator update(String relativePath, CharSequence node) throws IOException;

        Mutator update(String relativePath, FileSystemNode node) throws IOException;

        Mutator update(String relativePath, InputStream is) throws IOException;
    }

    /**
     * Narrows every Mutator return type to Builder, so a chain of edits keeps access to clear and
     * build, which Mutator lacks.
     */
    public static interface Builder extends Mutator {

        FileSystemTree build();

        @Override
        Builder create(String relativePath, CharSequence node) throws IOException;

        @Override
        Builder create(String relativePath, FileSystemNode node) throws IOException;

        @Override
        Builder create(String relativePath, InputStream is) throws IOException;

        Builder clear();

        @Override
        Builder delete(String relativePath) throws IOException;

        @Override
        Builder mkdirs(String relativePath) throws IOException;

        @Override
        Builder update(String relativePath, CharSequence node) throws IOException;

        @Override
        Builder update(String relativePath, FileSystemNode node) throws IOException;

        @Override
        Builder update(String relativePath, InputStream is) throws IOException;
    }
}
