/* Stand-in for the maker's JDBC driver CHAR type: character data, read as String. */
package oracle.sql;

public class CHAR extends Datum {

    public CHAR(final String value) {
        super(value);
    }
}
