/*
 * Adjusts raw JDBC column values for the legacy JSON writer by overriding ResultSets.massage.
 */
package oracle.dbtools.rest.resource.jdbc;

import java.io.Reader;
import java.sql.Clob;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.inject.Inject;

import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.sql.Datum;
import oracle.sql.TIMESTAMP;
import oracle.sql.TIMESTAMPLTZ;
import oracle.sql.TIMESTAMPTZ;

@Provides
public class LegacyResultSets extends ResultSets {

    @Inject
    LegacyResultSets() {
    }
    
    /**
     * Clobs become a character stream combined with the Clob through Closeables.alsoClose. Oracle
     * timestamp types and java.sql.Date are re-read as java.sql.Timestamp, and other Datums
     * convertible to String become their string value. Anything else is returned unchanged.
     */
    @Override
    protected Object massage(ResultSet rs, int column, Object value,
            oracle.dbtools.raptor.datatypes.DataType[] datatypes) throws SQLException {
        if (Clob.class.isInstance(value)) {
            Reader r = ((Clob) value).getCharacterStream();
            value = Closeables.alsoClose(r, value);
        } else if (TIMESTAMP.class.isInstance(value) || 
                TIMESTAMPTZ.class.isInstance(value) || 
                TIMESTAMPLTZ.class.isInstance(value) || 
                Date.class.isInstance(value)) {
            // Reads the column again with getTimestamp rather than converting the object already
            // fetched.
            value = rs.getTimestamp(column);
        } else if (value instanceof Datum) {
            Datum datum = (Datum) value;
            if (datum.isConvertibleTo(String.class)) {
                value = datum.stringValue();
            }
        }
        return value;
    }
    

    
}
