/*
 * Jetty Resource whose content is a byte array read completely when it is constructed, from either
 * a stream or a text. Reads hand out a new stream or channel over that array each time, while the
 * resource always reports that it exists, is not a directory, has no file or URL and was last
 * modified at 0. Changes are refused: delete and renameTo return false, and addPath throws.
 */
package oracle.dbtools.standalone;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;

import oracle.dbtools.common.util.IOStreamsProvider;
import oracle.dbtools.plugin.api.io.IOStreams;

import org.eclipse.jetty.util.resource.Resource;

/**
 * Resource consisting entirely of memory held content, read fully from a stream on construction.
 */
final class InMemoryResource extends Resource {

    @Override
    public Resource addPath(final String path) throws IOException, MalformedURLException {
        // The resource is a single leaf, so no child path can be added.
        throw new UnsupportedOperationException();
    }

    @Override
    public void close() {
    }

    @Override
    public boolean delete() throws SecurityException {
        return false;
    }

    @Override
    public boolean exists() {
        return true;
    }

    @Override
    public File getFile() throws IOException {
        return null;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // A fresh stream over the same array on each call, so the content can be read any number
        // of times.
        return new ByteArrayInputStream(bytes);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public ReadableByteChannel getReadableByteChannel() throws IOException {
        return Channels.newChannel(getInputStream());
    }

    @Override
    public URL getURL() {
        return null;
    }

    @Override
    public boolean isContainedIn(final Resource r) throws MalformedURLException {
        return false;
    }

    @Override
    public boolean isDirectory() {
        return false;
    }

    @Override
    public long lastModified() {
        // No modification time is kept, so 0 is reported.
        return 0;
    }

    @Override
    public long length() {
        return bytes.length;
    }

    @Override
    public String[] list() {
        return new String[0];
    }

    @Override
    public boolean renameTo(final Resource dest) throws SecurityException {
        return false;
    }

    /**
     * Constructs the resource with identifier {@code name} and content {@code bytes}.
     * 
     * @param name
     * @param bytes
     * @throws IOException
     */
    InMemoryResource(final String name, final InputStream bytes) throws IOException {
        this.name = name;
        // The stream is read to its end here, so length() is the number of bytes read then.
        this.bytes = STREAMS.asByteArray(bytes);
    }

    /**
     * Constructs the resource with identifier {@code name} and content {@code text}.
     * 
     * @param name
     * @param text
     * @throws IOException
     */
    InMemoryResource(final String name, final String text) throws IOException {
        // The text is turned into a stream by IOStreams and then read like any other stream.
        this(name, STREAMS.asInputStream(text));
    }

    private final byte[] bytes;

    private final String name;

    private static final IOStreams STREAMS = IOStreamsProvider.getInstance();

}
