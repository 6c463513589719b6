/* Stand-in for the maker's SQL tools data type library (the BLOB type): a small working replacement. */
package oracle.dbtools.raptor.datatypes.oracle.sql;

import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.raptor.datatypes.TypeMetadata;

/**
 * The binary large object type.
 */
public class BLOB extends DataType {

    public BLOB(final TypeMetadata metadata, final int sqlType) {
        super(metadata, sqlType);
    }
}
