/* Stand-in for the maker's JDBC driver BFILE locator (a read-only file held outside the database): a small working replacement. */
package oracle.jdbc;

import java.io.InputStream;
import java.sql.SQLException;

public interface OracleBfile {

    boolean isOpen() throws SQLException;

    void close() throws SQLException;

    InputStream getBinaryStream() throws SQLException;

    long length() throws SQLException;
}
