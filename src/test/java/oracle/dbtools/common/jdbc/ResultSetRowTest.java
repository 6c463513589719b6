/*
 * Stores a five-byte blob in an in-memory H2 table, reads the row back through ResultSetRow and
 * checks that the blob column comes back as an InputStream with the same bytes.
 */
package oracle.dbtools.common.jdbc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/**
 * A row read from a result set, with its large objects cached.
 */
class ResultSetRowTest {

    @Test
    void aCachedBlobKeepsItsBytes() throws Exception {
        // Several of these bytes are above 0x7F and are not valid UTF-8 on their own, so any text
        // conversion along the way would change them.
        final byte[] bytes = { (byte) 0xFF, 0, (byte) 0x80, (byte) 0xC3, 'a' };
        // The in-memory database lives only while a connection to it is open, so the table exists
        // only for this try block.
        try (Connection conn = DriverManager.getConnection("jdbc:h2:mem:rows"); Statement stmt = conn.createStatement()) {
            stmt.execute("create table files (data blob)");
            try (PreparedStatement insert = conn.prepareStatement("insert into files values (?)")) {
                insert.setBytes(1, bytes);
                insert.execute();
            }
            try (ResultSet rs = stmt.executeQuery("select data from files")) {
                assertTrue(rs.next());
                // Index 1 is the JDBC column number of data, and the cast requires get to return a
                // stream for a blob column; the try closes that stream.
                try (InputStream data = (InputStream) new ResultSetRow(rs, 0, true).get(1)) {
                    assertArrayEquals(bytes, data.readAllBytes());
                }
            }
        }
    }
}
