/* Stand-in for the maker's SQL tools data type library (the CLOB type): a small working replacement. */
package oracle.dbtools.raptor.datatypes.oracle.sql;

import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.raptor.datatypes.TypeMetadata;

/**
 * The character large object type.
 */
public class CLOB extends DataType {

    public CLOB(final TypeMetadata metadata, final int sqlType) {
        super(metadata, sqlType);
    }
}
