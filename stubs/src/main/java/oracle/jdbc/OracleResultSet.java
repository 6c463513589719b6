/* Stand-in for the maker's JDBC driver result set interface: the getters for the driver's own types that the program calls. */
package oracle.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.sql.BFILE;
import oracle.sql.BLOB;
import oracle.sql.CHAR;
import oracle.sql.CLOB;
import oracle.sql.NUMBER;
import oracle.sql.RAW;
import oracle.sql.ROWID;
import oracle.sql.TIMESTAMP;
import oracle.sql.TIMESTAMPTZ;

public interface OracleResultSet extends ResultSet {

    /**
     * Only these getters; the driver's interface declares many more.
     */
    NUMBER getNUMBER(int column) throws SQLException;

    CHAR getCHAR(int column) throws SQLException;

    TIMESTAMP getTIMESTAMP(int column) throws SQLException;

    TIMESTAMPTZ getTIMESTAMPTZ(int column) throws SQLException;

    CLOB getCLOB(int column) throws SQLException;

    BLOB getBLOB(int column) throws SQLException;

    ROWID getROWID(int column) throws SQLException;

    BFILE getBFILE(int column) throws SQLException;

    RAW getRAW(int column) throws SQLException;
}
