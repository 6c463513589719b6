/* Stand-in for the maker's JDBC driver SQL type enumeration: the types the program names. */
package oracle.jdbc;

import java.sql.SQLType;

/**
 * Only these constants exist here; the maker's enum has more, such as LONG and the INTERVAL types.
 */
public enum OracleType implements SQLType {
    VARCHAR2(12), NVARCHAR(-9), CHAR(1), NCHAR(-15), NUMBER(2), FLOAT(6), BINARY_FLOAT(100), BINARY_DOUBLE(101),
    DATE(93), TIMESTAMP(93), TIMESTAMP_WITH_TIME_ZONE(-101), TIMESTAMP_WITH_LOCAL_TIME_ZONE(-102), RAW(-2),
    CLOB(2005), NCLOB(2011), BLOB(2004), BFILE(-13), ROWID(-8), OBJECT(2002);

    OracleType(final int code) {
        this.code = code;
    }

    @Override
    public String getName() {
        return name().replace('_', ' ');
    }

    @Override
    public String getVendor() {
        return "oracle.jdbc";
    }

    @Override
    public Integer getVendorTypeNumber() {
        return code;
    }

    private final int code;
}
