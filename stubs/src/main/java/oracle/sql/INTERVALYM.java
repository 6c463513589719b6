/* Stand-in for the maker's JDBC driver INTERVAL YEAR TO MONTH type, kept as its text. */
package oracle.sql;

public class INTERVALYM extends Datum {

    public INTERVALYM(final String value) {
        super(value);
    }
}
