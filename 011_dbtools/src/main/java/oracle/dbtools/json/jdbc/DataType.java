package oracle.dbtools.json.jdbc;

import java.io.Reader;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.RowId;
import java.sql.Timestamp;

import oracle.sql.TIMESTAMP;
import oracle.sql.TIMESTAMPLTZ;
import oracle.sql.TIMESTAMPTZ;

/**
 * An enumeration of types that a {@link ResultSet} may return.
 * {@link DataType} itself provides a facility that maps basic java types to
 * the constants in this enumeration. */
enum DataType {
	
	BOOLEAN,
	NULL,
	NUMBER,
	READER,
	RESULT_SET,
	TEXT,
	TIMESTAMP,
	ROWID,
	UNSUPPORTED;
	
	/**
	 * Order of the checks matters: a value matching several types gets the first match, and
	 * anything unmatched is UNSUPPORTED.
	 */
	public static DataType datatype( Object value ) {
		DataType datatype = UNSUPPORTED;
		if ( value == null ) {
			datatype = NULL;
		} else if ( value instanceof CharSequence ) {
			datatype = TEXT;
		} else if ( value instanceof Number ) {
			datatype = NUMBER;
		} else if ( Timestamp.class.isInstance( value ) || TIMESTAMP.class.isInstance( value ) || TIMESTAMPTZ.class.isInstance( value ) ||TIMESTAMPLTZ.class.isInstance( value ) || Date.class.isInstance( value )) {
			datatype = TIMESTAMP;
		} else if ( value instanceof ResultSet ) {
			datatype = RESULT_SET;
		} else if ( value instanceof Reader ) {
			datatype = READER;
		} else if ( value instanceof Boolean ) {
			datatype = BOOLEAN;
		} else if ( value instanceof RowId ) {
			datatype = ROWID;
		}
		return datatype;
	}
}
