/*
 * Maps a value read through JDBC to a coarse category by instanceof checks, in a fixed order where
 * the first match wins. A null value gives NULL. Text, numbers, the listed timestamp and date
 * types, result sets, readers, booleans and row ids each get their own category. Anything else is
 * UNSUPPORTED; for example, an Integer gives NUMBER, a java.sql.Date gives TIMESTAMP, and a byte
 * array gives UNSUPPORTED.
 */
package oracle.dbtools.rest.resource.jdbc;

import java.io.Reader;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.RowId;
import java.sql.Timestamp;

import oracle.sql.TIMESTAMP;
import oracle.sql.TIMESTAMPLTZ;
import oracle.sql.TIMESTAMPTZ;

public enum DataType {
    BOOLEAN, NULL, NUMBER, READER, RESULT_SET, TEXT, TIMESTAMP, ROWID, UNSUPPORTED;
    
    public static DataType datatype(Object value) {
        if (value == null) {
            return NULL;
        } else if (value instanceof CharSequence) {
            return TEXT;
        } else if (value instanceof Number) {
            return NUMBER;
        } else if (value instanceof Timestamp || TIMESTAMP.class.isInstance(value) || TIMESTAMPTZ.class.isInstance(value) || TIMESTAMPLTZ.class.isInstance(value) || Date.class.isInstance(value)) {
            return TIMESTAMP;
        } else if (value instanceof ResultSet) {
            return RESULT_SET;
        } else if (value instanceof Reader) {
            return READER;
        } else if (value instanceof Boolean) {
            return BOOLEAN;
        } else if (value instanceof RowId) {
            return ROWID;
        } else {
            return UNSUPPORTED;
        }
    }
}
