/* Stand-in for the maker's JDBC driver INTERVAL DAY TO SECOND type, kept as its text. */
package oracle.sql;

public class INTERVALDS extends Datum {

    public INTERVALDS(final String value) {
        super(value);
    }
}
