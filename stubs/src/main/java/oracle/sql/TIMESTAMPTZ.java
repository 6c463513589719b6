/* Stand-in for the maker's JDBC driver TIMESTAMP WITH TIME ZONE type: a date and time with its offset. */
package oracle.sql;

import java.time.OffsetDateTime;

public class TIMESTAMPTZ extends Datum {

    public TIMESTAMPTZ(final OffsetDateTime value) {
        super(value);
    }
}
