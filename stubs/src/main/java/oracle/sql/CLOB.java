/* Stand-in for the maker's JDBC driver CLOB type: character large object over the database's own Clob. */
package oracle.sql;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.SQLException;

public class CLOB extends Datum implements Clob {

    /** Duration of a temporary CLOB: the database session. */
    public static final int DURATION_SESSION = 10;

    /** Duration of a temporary CLOB: the call. */
    public static final int DURATION_CALL = 12;

    public CLOB(final Clob clob) {
        super(clob);
        this.clob = clob;
    }

    /**
     * A new empty CLOB on the connection; the stand-in database frees it with the session.
     */
    public static CLOB createTemporary(final Connection conn, final boolean cache, final int duration)
            throws SQLException {
        // The cache flag and the duration are ignored in this stub, unlike the driver's
        // createTemporary, which makes a temporary LOB that lasts for the requested duration.
        return new CLOB(conn.createClob());
    }

    @Override
    public boolean isConvertibleTo(final Class<?> type) {
        return false;
    }

    @Override
    public long length() throws SQLException {
        return clob.length();
    }

    @Override
    public String getSubString(final long pos, final int length) throws SQLException {
        return clob.getSubString(pos, length);
    }

    @Override
    public Reader getCharacterStream() throws SQLException {
        return clob.getCharacterStream();
    }

    @Override
    public Reader getCharacterStream(final long pos, final long length) throws SQLException {
        return clob.getCharacterStream(pos, length);
    }

    @Override
    public InputStream getAsciiStream() throws SQLException {
        return clob.getAsciiStream();
    }

    @Override
    public long position(final String searchstr, final long start) throws SQLException {
        return clob.position(searchstr, start);
    }

    @Override
    public long position(final Clob searchstr, final long start) throws SQLException {
        return clob.position(searchstr, start);
    }

    @Override
    public int setString(final long pos, final String str) throws SQLException {
        return clob.setString(pos, str);
    }

    @Override
    public int setString(final long pos, final String str, final int offset, final int len) throws SQLException {
        return clob.setString(pos, str, offset, len);
    }

    @Override
    public OutputStream setAsciiStream(final long pos) throws SQLException {
        return clob.setAsciiStream(pos);
    }

    @Override
    public Writer setCharacterStream(final long pos) throws SQLException {
        return clob.setCharacterStream(pos);
    }

    @Override
    public void truncate(final long len) throws SQLException {
        clob.truncate(len);
    }

    @Override
    public void free() throws SQLException {
        clob.free();
    }

    private final Clob clob;
}
