/* Stand-in for the maker's JDBC driver BFILE type: the stand-in database holds no BFILE columns, so none is ever made. */
package oracle.sql;

import oracle.jdbc.OracleBfile;

public abstract class BFILE extends Datum implements OracleBfile {

    protected BFILE(final Object value) {
        super(value);
    }

    @Override
    public boolean isConvertibleTo(final Class<?> type) {
        return false;
    }
}
