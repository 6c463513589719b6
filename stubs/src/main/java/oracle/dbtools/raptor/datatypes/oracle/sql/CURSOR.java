/* Stand-in for the maker's SQL tools data type library (the REF CURSOR type): a small working replacement. */
package oracle.dbtools.raptor.datatypes.oracle.sql;

import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.raptor.datatypes.TypeMetadata;

/**
 * A cursor: its values are result sets.
 */
public class CURSOR extends DataType {

    public CURSOR(final TypeMetadata metadata, final int sqlType) {
        super(metadata, sqlType);
    }
}
