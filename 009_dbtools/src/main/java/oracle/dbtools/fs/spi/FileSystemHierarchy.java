/*
 * Defines a node that holds descendants addressed by FileSystemPath. It offers channels to read
 * them, filtered directory listings, per-path attributes, and close to release it.
 */
package oracle.dbtools.fs.spi;

import java.io.Closeable;
import java.io.IOException;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.DirectoryStream;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;

import oracle.dbtools.fs.FileSystemPath;

public interface FileSystemHierarchy extends Closeable, FileSystemNode {

    SeekableByteChannel newByteChannel(FileSystemPath path) throws IOException;

    DirectoryStream<Path> newDirectoryStream(FileSystemPath path, DirectoryStream.Filter<? super Path> filter)
            throws IOException;

    BasicFileAttributes readAttributes(FileSystemPath path) throws IOException;
}
