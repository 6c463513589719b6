/* Stand-in for the maker's XML DB type XMLType: an XML value held as character data, given as a Clob. */
package oracle.xdb;

import java.sql.Clob;

public class XMLType {

    public XMLType(final Clob value) {
        this.value = value;
    }

    public Clob getClobVal() {
        return value;
    }

    private final Clob value;
}
