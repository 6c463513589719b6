/*
 * Exposes an existing directory on a java.nio file system as a read-only hierarchy addressed by
 * logical paths. Each read turns the logical FileSystemPath into a relative path and resolves it
 * under the physical root. Directory listings map the other way: each physical child is
 * relativized against the root and re-rooted at the physical file system's root, both before the
 * caller's filter sees it and when the iterator hands it out. All I/O goes through the provider of
 * the root's file system. Closing the hierarchy does nothing, while closing a returned directory
 * stream closes the provider's stream.
 */
package oracle.dbtools.fs;

import java.io.IOException;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.spi.FileSystemProvider;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

import oracle.dbtools.common.util.Arrays;
import oracle.dbtools.fs.spi.FileSystemHierarchy;
import oracle.dbtools.fs.spi.FileSystemNode;

public class PathFileSystemHierarchy implements FileSystemHierarchy {

    private final Path physicalRoot;

    /**
     * Only an existing directory is accepted; a regular file or a missing path fails at once with
     * the path text as the message.
     */
    public PathFileSystemHierarchy(Path physicalPath) {
        if (Files.isDirectory(physicalPath)) {
            this.physicalRoot = physicalPath;
        } else {
            throw new IllegalArgumentException(physicalPath.toString());
        }
    }

    @Override
    public void close() throws IOException {
    }

    @Override
    public SeekableByteChannel newByteChannel(FileSystemPath logicalPath) throws IOException {
        Path physicalPath = physicalPath(logicalPath);
        // The READ set holds only StandardOpenOption.READ, so the channel is opened for reading
        // and never creates or writes the file.
        SeekableByteChannel channel = provider().newByteChannel(physicalPath, READ);
        return channel;
    }

    @Override
    public DirectoryStream<Path> newDirectoryStream(FileSystemPath logicalPath,
            DirectoryStream.Filter<? super Path> filter) throws IOException {
        // Wrapping the caller's filter means it judges the same logical paths that the stream's
        // iterator later returns, not physical ones.
        PathFilter pathFilter = new PathFilter(filter);
        Path physicalPath = physicalPath(logicalPath);
        DirectoryStream<Path> directoryStream = provider().newDirectoryStream(physicalPath, pathFilter);
        return new PathHierarchyDirectoryStream(directoryStream);
    }

    @Override
    public BasicFileAttributes readAttributes() throws IOException {
        // Attributes of the root directory itself, read through Files rather than the provider,
        // with links followed by default.
        BasicFileAttributes attrs = Files.readAttributes(physicalRoot, BasicFileAttributes.class);
        return attrs;
    }

    @Override
    public BasicFileAttributes readAttributes(FileSystemPath logicalPath) throws IOException {
        Path physicalPath = physicalPath(logicalPath);
        BasicFileAttributes attrs = provider().readAttributes(physicalPath, BasicFileAttributes.class);
        return attrs;
    }

    @Override
    public Type type() {
        return Type.DIRECTORY;
    }

    private Path physicalPath(FileSystemPath path) {
        // Clearing the absolute flag matters because resolving an absolute path returns that path
        // and drops the root. For example, logical /a/b becomes a/b, and with root /data/site
        // resolves to /data/site/a/b. Parsing the string with the root's own file system keeps its
        // separator rules.
        FileSystemPath relativePath = path.modify().absolute(false).build();
        return physicalRoot.resolve(physicalRoot.getFileSystem().getPath(relativePath.toString()));
    }

    private Path logicalPath(Path path) {
        // Example: root /data/site and child /data/site/a/b relativize to a/b, which resolves
        // against the root component / to give logical /a/b.
        Path relativePath = physicalRoot.relativize(path);
        Path logicalRoot = physicalRoot.getRoot();
        Path logicalPath = logicalRoot.resolve(relativePath);
        return logicalPath;
    }

    private FileSystemProvider provider() {
        return physicalRoot.getFileSystem().provider();
    }

    /**
     * Keeps the provider's stream for closing but exposes an iterator that converts each entry to
     * a logical path.
     */
    private class PathHierarchyDirectoryStream implements DirectoryStream<Path> {

        private final DirectoryStream<Path> stream;
        private final PathIterator iterator;

        public PathHierarchyDirectoryStream(DirectoryStream<Path> stream) {
            this.stream = stream;
            // One iterator is built here, and every call to iterator() returns that same instance.
            iterator = new PathIterator(stream.iterator());
        }

        @Override
        public void close() throws IOException {
            this.stream.close();
        }

        @Override
        public Iterator<Path> iterator() {
            return iterator;
        }
    }

    private class PathIterator implements Iterator<Path> {

        private final Iterator<Path> iterator;

        public PathIterator(Iterator<Path> iterator) {
            this.iterator = iterator;
        }

        @Override
        public boolean hasNext() {
            return iterator.hasNext();
        }

        @Override
        public Path next() {
            // Checking hasNext first makes an exhausted iterator throw NoSuchElementException
            // whatever the wrapped iterator would do.
            if (hasNext()) {
                Path physicalPath = iterator.next();
                Path logicalPath = logicalPath(physicalPath);
                return logicalPath;
            } else {
                throw new NoSuchElementException();
            }
        }

        @Override
        public void remove() {
            // Removal is refused because the hierarchy is read-only.
            throw new UnsupportedOperationException();
        }
    }

    private class PathFilter implements DirectoryStream.Filter<Path> {

        private final DirectoryStream.Filter<? super Path> filter;

        PathFilter(DirectoryStream.Filter<? super Path> filter) {
            this.filter = filter;
        }

        @Override
        public boolean accept(Path child) throws IOException {
            Path logicalPath = logicalPath(child);
            return this.filter.accept(logicalPath);
        }
    }

    private static final Set<OpenOption> READ = Arrays.asSet(new OpenOption[] { StandardOpenOption.READ });
}
