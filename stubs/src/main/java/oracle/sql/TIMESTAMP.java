/* Stand-in for the maker's JDBC driver TIMESTAMP type: a date and time without time zone, read as java.sql.Timestamp. */
package oracle.sql;

import java.sql.Timestamp;

public class TIMESTAMP extends Datum {

    public TIMESTAMP(final Timestamp value) {
        super(value);
    }
}
