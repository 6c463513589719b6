/* Stand-in for the maker's JDBC driver TIMESTAMP WITH LOCAL TIME ZONE type: a date and time in the session's time zone. */
package oracle.sql;

import java.sql.Timestamp;

public class TIMESTAMPLTZ extends Datum {

    public TIMESTAMPLTZ(final Timestamp value) {
        super(value);
    }
}
