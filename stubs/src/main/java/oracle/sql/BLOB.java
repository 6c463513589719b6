/* Stand-in for the maker's JDBC driver BLOB type: binary large object over the database's own Blob. */
package oracle.sql;

import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;

/**
 * Only the java.sql.Blob methods, each passed to the wrapped Blob; the maker's BLOB adds its own,
 * such as open, close and isTemporary.
 */
public class BLOB extends Datum implements Blob {

    public BLOB(final Blob blob) {
        super(blob);
        this.blob = blob;
    }

    @Override
    public boolean isConvertibleTo(final Class<?> type) {
        // Always false here, unlike the maker's BLOB, which answers true for some types, such as
        // an input stream.
        return false;
    }

    @Override
    public long length() throws SQLException {
        return blob.length();
    }

    @Override
    public byte[] getBytes(final long pos, final int length) throws SQLException {
        return blob.getBytes(pos, length);
    }

    @Override
    public InputStream getBinaryStream() throws SQLException {
        return blob.getBinaryStream();
    }

    @Override
    public InputStream getBinaryStream(final long pos, final long length) throws SQLException {
        return blob.getBinaryStream(pos, length);
    }

    @Override
    public long position(final byte[] pattern, final long start) throws SQLException {
        return blob.position(pattern, start);
    }

    @Override
    public long position(final Blob pattern, final long start) throws SQLException {
        return blob.position(pattern, start);
    }

    @Override
    public int setBytes(final long pos, final byte[] bytes) throws SQLException {
        return blob.setBytes(pos, bytes);
    }

    @Override
    public int setBytes(final long pos, final byte[] bytes, final int offset, final int len) throws SQLException {
        return blob.setBytes(pos, bytes, offset, len);
    }

    @Override
    public OutputStream setBinaryStream(final long pos) throws SQLException {
        return blob.setBinaryStream(pos);
    }

    @Override
    public void truncate(final long len) throws SQLException {
        blob.truncate(len);
    }

    @Override
    public void free() throws SQLException {
        blob.free();
    }

    private final Blob blob;
}
