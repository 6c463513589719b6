/* Stand-in for the maker's JDBC driver ROWID type: the address of a row, kept as its text. */
package oracle.sql;

import java.nio.charset.StandardCharsets;
import java.sql.RowId;

public class ROWID extends Datum implements RowId {

    public ROWID(final String value) {
        super(value);
    }

    @Override
    public byte[] getBytes() {
        return toString().getBytes(StandardCharsets.US_ASCII);
    }
}
