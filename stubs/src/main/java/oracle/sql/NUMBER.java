/* Stand-in for the maker's JDBC driver NUMBER type: a decimal number, bound and read as BigDecimal. */
package oracle.sql;

import java.math.BigDecimal;

public class NUMBER extends Datum {

    public NUMBER(final Number value) {
        super(value instanceof BigDecimal ? value : new BigDecimal(value.toString()));
    }
}
