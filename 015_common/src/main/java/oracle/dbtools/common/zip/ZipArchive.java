/*
 * Wraps the archive type of the same name in oracle.dbtools.zip and forwards each accessor to it,
 * so callers work only with this package's type.
 */
package oracle.dbtools.common.zip;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipInputStream;

public class ZipArchive {

    private final oracle.dbtools.zip.ZipArchive delegate;

    private ZipArchive(final oracle.dbtools.zip.ZipArchive delegate) throws IOException {
        this.delegate = delegate;
    }

    public byte[] bytes() {
        return delegate.bytes();
    }

    public InputStream toInputStream() {
        return delegate.toInputStream();
    }

    @Override
    public String toString() {
        return delegate.toString();
    }

    public ZipInputStream toZipInputStream() {
        return delegate.toZipInputStream();
    }

    /**
     * Instances are created only here, because the constructor is private; reading the contents is
     * left to the wrapped type's from.
     */
    public static ZipArchive from(final InputStream contents) throws IOException {
        return new ZipArchive(oracle.dbtools.zip.ZipArchive.from(contents));
    }
}
