/*
 * Collects named entries into a zip kept in memory and returns it as a readable stream. All calls
 * are forwarded to a subclass of the oracle.dbtools.zip builder that writes into a
 * ByteArrayOutputStream. Settings and entries are chained on one builder before build is called.
 */
package oracle.dbtools.common.zip;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipInputStream;

public class ZipBuilder {

    private final oracle.dbtools.zip.ZipBuilder delegate = new Delegate(new ByteArrayOutputStream());

    private ZipBuilder() {
    }

    public ZipBuilder addEntry(final String name, final InputStream stream) throws IOException {
        delegate.addEntry(name, stream);
        return this;
    }

    public InputStream build() throws IOException {
        // The cast relies on the delegate having been constructed over a ByteArrayOutputStream.
        final ByteArrayOutputStream bytes = (ByteArrayOutputStream) delegate.build();
        return new ByteArrayInputStream(bytes.toByteArray());
    }

    public ZipInputStream buildZipInputStream() throws IOException {
        return new ZipInputStream(build());
    }

    public ZipBuilder compressionLevel(final int level) {
        delegate.compressionLevel(level);
        return this;
    }

    public ZipBuilder storageMethod(final oracle.dbtools.zip.ZipBuilder.StorageMethod storageMethod) {
        delegate.storageMethod(storageMethod);
        return this;
    }

    @Override
    public String toString() {
        return delegate.toString();
    }

    public static ZipBuilder builder() {
        return new ZipBuilder();
    }

    /**
     * Subclassed here so that this class chooses the output stream passed to the wrapped builder's
     * constructor.
     */
    private static final class Delegate extends oracle.dbtools.zip.ZipBuilder {

        protected Delegate(final ByteArrayOutputStream bytes) {
            super(bytes);
        }
    }
}
