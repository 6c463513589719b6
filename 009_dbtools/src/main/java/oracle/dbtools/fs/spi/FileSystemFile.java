/*
 * Defines a file node whose content is read through a seekable channel. Its content is replaced
 * through a builder that accepts bytes, streams, readables, character sequences or channels, and
 * build yields the resulting file.
 */
package oracle.dbtools.fs.spi;

import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SeekableByteChannel;

public interface FileSystemFile extends FileSystemNode {

    SeekableByteChannel newByteChannel();

    Builder modify();

    public static interface Builder {

        Builder content(byte[] content) throws IOException;

        Builder content(InputStream content) throws IOException;

        Builder content(Readable content) throws IOException;

        Builder content(CharSequence content) throws IOException;

        Builder content(ReadableByteChannel content) throws IOException;

        FileSystemFile build();
    }
}
