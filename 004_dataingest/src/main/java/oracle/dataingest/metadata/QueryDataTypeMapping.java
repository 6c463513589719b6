/*
 * Maps column data types between Oracle type-name strings, OracleType constants and java.sql.Types
 * codes. It also reads a column value from an OracleResultSet with the getter that fits its
 * OracleType. The methods share no state, and each works only from its arguments. A caller can
 * check a declared type string with isOracleBuiltInDataType and fill an OracleType array from type
 * strings with setTypeArray. Each array entry can then go to getData or
 * convertOracleTypeToSQLType.
 */
package oracle.dataingest.metadata;

import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

import oracle.jdbc.OracleResultSet;
import oracle.jdbc.OracleType;

public class QueryDataTypeMapping {

  /**
   * Matches on the enum constant's name, so several Oracle types collapse onto one JDBC code:
   * BINARY_FLOAT and FLOAT both give Types.FLOAT, both zoned timestamp variants give
   * TIMESTAMP_WITH_TIMEZONE, and RAW gives BINARY.
   */
  public int convertOracleTypeToSQLType(OracleType colType)
  {
    int sqlType;
    switch (colType.name()) {
      case "NUMBER":
        sqlType = Types.NUMERIC;
        break;
      case "VARCHAR":
      case "VARCHAR2":
        sqlType = Types.VARCHAR;
        break;
      case "CHAR":
        sqlType = Types.CHAR;
        break;
      case "NVARCHAR":
        sqlType = Types.NVARCHAR;
        break;
      case "NCHAR":
        sqlType = Types.NCHAR;
        break;
      case "DATE":
        sqlType = Types.DATE;
        break;
      case "TIMESTAMP":
        sqlType = Types.TIMESTAMP;
        break;
      case "FLOAT":
        sqlType = Types.FLOAT;
        break;
      case "BINARY_FLOAT":
        sqlType = Types.FLOAT;
        break;
      case "BINARY_DOUBLE":
        sqlType = Types.DOUBLE;
        break;
      case "TIMESTAMP_WITH_TIME_ZONE":
        sqlType = Types.TIMESTAMP_WITH_TIMEZONE;
        break;
      case "TIMESTAMP_WITH_LOCAL_TIME_ZONE":
        sqlType = Types.TIMESTAMP_WITH_TIMEZONE;
        break;
      case "CLOB":
        sqlType = Types.CLOB;
        break;
      case "NCLOB":
        sqlType = Types.NCLOB;
        break;
      case "BLOB":
        sqlType = Types.BLOB;
        break;
      case "ROWID":
        sqlType = Types.ROWID;
        break;
      case "RAW":
        sqlType = Types.BINARY;
        break;
      // Any constant not listed above returns Types.NULL rather than throwing.
      default:
        sqlType = Types.NULL;
        break;
    }
    return sqlType;
  }


  public boolean isOracleBuiltInDataType(String dataType) {
    boolean result = false;
    // Only the exact cases see the upper-cased text; the fallback checks below test dataType as
    // passed in. A null dataType throws NullPointerException here.
    switch (dataType.toUpperCase()) {
    case "CHAR":
    case "VARCHAR":
    case "VARCHAR2":
    case "NCHAR":
    case "NVARCHAR2":
    case "NUMBER":
    case "FLOAT":
    case "BINARY_FLOAT":
    case "BINARY_DOUBLE":
    case "RAW":
    case "DATE":
    case "TIMESTAMP":
    case "TIMESTAMP WITH TIME ZONE":
    case "TIMESTAMP WITH LOCAL TIME ZONE":
    case "INTERVAL YEAR":
    case "INTERVAL DAY":
    case "BLOB":
    case "CLOB":
    case "NCLOB":
    case "BFILE":
    case "ROWID":
          result = true;
      break;
    default:
      // Catches parameterised forms: "TIMESTAMP(6)" and "TIMESTAMP(3) WITH LOCAL TIME ZONE" match
      // the timestamp clauses, and "INTERVAL DAY(2) TO SECOND(6)" matches the INTERVAL prefix
      // test.
      if ((dataType.contains("TIMESTAMP(")) ||
          (dataType.contains("TIMESTAMP") && dataType.contains("WITH TIME ZONE")) ||
          (dataType.contains("TIMESTAMP") && dataType.contains("WITH LOCAL TIME ZONE"))) {
        result = true;
      } else if (dataType.startsWith("INTERVAL ")) {
        result = true;
      } else {
        // Oracle does not support the data type
        result = false;
      }
      break;
    }
    return result;
  }

  /**
   * Writes one entry per list element at the same position, so typeArray must hold at least
   * dataTypes.size() slots or an ArrayIndexOutOfBoundsException is thrown. Matching is exact and
   * case-sensitive. Generic names are folded into Oracle types: BOOLEAN, DECIMAL and INTEGER
   * become NUMBER, DOUBLE becomes FLOAT, TIME becomes DATE and BINARY becomes RAW.
   */
  public void setTypeArray(OracleType[] typeArray,List<String> dataTypes) {
    int i = 0;

    for (String dataType : dataTypes) {
      switch (dataType) {
      case "VARCHAR":
      case "VARCHAR2":
        typeArray[i] = OracleType.VARCHAR2;
        break;
      case "NUMBER":
        typeArray[i] = OracleType.NUMBER;
        break;
      case "DATE":
        typeArray[i] = OracleType.DATE;
        break;
      case "TIMESTAMP":
        typeArray[i] = OracleType.TIMESTAMP;
        break;
      case "FLOAT":
        typeArray[i] = OracleType.FLOAT;
        break;
      case "NVARCHAR2":
        typeArray[i] = OracleType.NVARCHAR;
        break;
      case "CHAR":
        typeArray[i] = OracleType.CHAR;
        break;
      case "CLOB":
        typeArray[i] = OracleType.CLOB;
        break;
      case "NCHAR":
        typeArray[i] = OracleType.NCHAR;
        break;
      case "NCLOB":
        typeArray[i] = OracleType.NCLOB;
        break;
      case "BINARY_FLOAT":
        typeArray[i] = OracleType.BINARY_FLOAT;
        break;
      case "BINARY_DOUBLE":
        typeArray[i] = OracleType.BINARY_DOUBLE;
        break;
      case "BOOLEAN":
        typeArray[i] = OracleType.NUMBER;
        break;
      case "DECIMAL":
        typeArray[i] = OracleType.NUMBER;
        break;
      case "DOUBLE":
        typeArray[i] = OracleType.FLOAT;
        break;
      case "INTEGER":
        typeArray[i] = OracleType.NUMBER;
        break;
      case "BLOB":
        typeArray[i] = OracleType.BLOB;
        break;
      case "ROWID":
        typeArray[i] = OracleType.ROWID;
        break;
      case "BFILE":
        typeArray[i] = OracleType.BFILE;
        break;
      case "BINARY":
        typeArray[i] = OracleType.RAW;
        break;
      case "TIME":
        typeArray[i] = OracleType.DATE;
        break;
      case "RAW":
        typeArray[i] = OracleType.RAW;
        break;
      // Trace: "TIMESTAMP(6)" is set to TIMESTAMP, and the final else-if leaves it alone because
      // it contains "TIMESTAMP(". "TIMESTAMP(6) WITH TIME ZONE" is first set to TIMESTAMP, then
      // overwritten with TIMESTAMP_WITH_TIME_ZONE. Any other unknown name, such as "XMLTYPE",
      // becomes OBJECT.
      default:
        if (dataType.contains("TIMESTAMP(")) {
          typeArray[i] = OracleType.TIMESTAMP;
        }
        if (dataType.contains("TIMESTAMP") && dataType.contains("WITH TIME ZONE")) {
          typeArray[i] = OracleType.TIMESTAMP_WITH_TIME_ZONE;
        } else {
          if (dataType.contains("TIMESTAMP") && dataType.contains("WITH LOCAL TIME ZONE")) {
            typeArray[i] = OracleType.TIMESTAMP_WITH_LOCAL_TIME_ZONE;
          } else if (!dataType.contains("TIMESTAMP(")) {
            typeArray[i] = OracleType.OBJECT;
          }
        }

        break;
      }
      // Advances for every element, matched or not, so array slots stay aligned with list
      // positions.
      i++;
    }
  }

  /**
   * Most types come back as Oracle extension objects (NUMBER, CHAR, TIMESTAMP, CLOB, BLOB and so
   * on). VARCHAR2, NVARCHAR, NCHAR, DATE, FLOAT and the BINARY types return plain Java values.
   */
  public static Object getData(OracleResultSet resultSet, int columnIndex, OracleType columnType) throws SQLException {
    switch (columnType) {
      case NUMBER:
        return resultSet.getNUMBER(columnIndex);
      case VARCHAR2:
        return resultSet.getString(columnIndex);
      case CHAR:
        return resultSet.getCHAR(columnIndex);
      case NVARCHAR:
      case NCHAR:
        return resultSet.getNString(columnIndex);
      case DATE:
        return resultSet.getDate(columnIndex);
      // getDouble and getFloat return 0 for SQL NULL under JDBC, so these cases yield a boxed zero
      // rather than null.
      case FLOAT:
        return resultSet.getDouble(columnIndex);
      case BINARY_FLOAT:
        return resultSet.getFloat(columnIndex);
      case BINARY_DOUBLE:
        return resultSet.getDouble(columnIndex);
      case TIMESTAMP:
        return resultSet.getTIMESTAMP(columnIndex);  
      case TIMESTAMP_WITH_TIME_ZONE:
        return resultSet.getTIMESTAMPTZ(columnIndex);
      // Read through getTIMESTAMP, so the result is a TIMESTAMP object without zone data.
      case TIMESTAMP_WITH_LOCAL_TIME_ZONE:
        return resultSet.getTIMESTAMP(columnIndex);  
      case CLOB:
        return resultSet.getCLOB(columnIndex);
      case NCLOB:
        return resultSet.getNClob(columnIndex);
      case BLOB:
        return resultSet.getBLOB(columnIndex);
      case ROWID:
        return resultSet.getROWID(columnIndex);
      case BFILE:
        return resultSet.getBFILE(columnIndex);
      case RAW:
        return resultSet.getRAW(columnIndex);
      // Types not listed, such as OBJECT from setTypeArray's fallback, are read with the generic
      // getObject.
      default:
        return resultSet.getObject(columnIndex);
    }
  }
}
