/*
 * Reads the dictionary column rows of one table and packs them into a TableDetails. It reads
 * either a source table (locally or through a database link) or the target object in the connected
 * schema. Each row becomes a Column object plus an enquoted name, and source reads also carry the
 * table's constraints. When the source is read with creatingTargetTable set, the same pass appends
 * each column's definition to a CREATE TABLE statement for the target object. That statement
 * renames columns through the supplied mappings and resizes character and RAW lengths with the
 * private clause builders to fit the target character sets and MAX_STRING_SIZE. The only state
 * kept across calls is the data type mapping made in the constructor, and the reader itself is
 * handed to TableConstraintReader for source reads.
 */
package oracle.dataingest.metadata;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.dataingest.databaseutil.DataCopyDBUtils;
import oracle.dataingest.metadata.model.CloudDatabaseLink;
import oracle.dataingest.metadata.model.Column;
import oracle.dataingest.metadata.model.TableConstraint;
import oracle.dataingest.metadata.model.TableDetails;
import oracle.dataingest.model.ADPDIRunTimeException;
import oracle.dataingest.model.SourceObject;
import oracle.dataingest.model.SourceTargetColumnMapperObject;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;

/**
 * This class exposes a function to get the list of columns
 * for the object to be migrated and, when requested, builds
 * the CREATE TABLE DDL for the target table.
 *
 */

public class TableColumnReader {

    /**
     * Decides which dictionary data types count as built-in; rows whose type fails its test are
     * left out of both the returned column lists and the DDL.
     */
    private final QueryDataTypeMapping queryDataTypeMapping;

    public TableColumnReader() {
        queryDataTypeMapping = new QueryDataTypeMapping();
    }

    /**
     * @param type - can be for source or target
     * @param connection - If source, this corresponds to the source db
     *                   If target, this corresponds to the target cloud db
     * @param sourceObj - contains the source owner, table/view name and target object name
     * @param columnMappings, when creating the target table, holds the mapping of the source column to the target column
     */

    public TableDetails getTableDetails(final String type,
                                        final OracleConnection connection,
                                        final SourceObject sourceObj,
                                        final List<SourceTargetColumnMapperObject> columnMappings,
                                        final Map<String, String> sourceNLSParameterValues,
                                        final Map<String, String> targetNLSParameterValues,
                                        final boolean creatingTargetTable,
                                        final CloudDatabaseLink cloudDBLink,
                                        final Log ordsLogger) throws ADPDIRunTimeException {
        final String owner = sourceObj.getOwner();
        final String tableName = sourceObj.getName();
        String targetObjectName = sourceObj.getTargetObjectName();
        final StringBuilder createTableDDL = new StringBuilder();
        // Used to drop repeated dictionary rows. lastColumnId holds the id of the last row handled
        // (kept or deliberately skipped), and currentColumnId the id of the row being looked at; 0
        // means no row has been handled yet.
        Integer lastColumnId = 0, currentColumnId = 0;

        final StringBuilder sqlBuilder = new StringBuilder();
        if (type.equalsIgnoreCase("SOURCE")) {
            // A database link name cannot be a bind variable, so it is enquoted before being
            // spliced into the FROM clause; a null or empty name reads the local ALL_TAB_COLS
            // instead.
            String databaseLinkName = cloudDBLink.getName();
            if (databaseLinkName != null && databaseLinkName.length() > 0) {
                databaseLinkName = DataCopyDBUtils.EnquoteName(connection, databaseLinkName);
            }
            sqlBuilder.append("select column_name, data_type, data_length, data_precision, data_scale, char_length, ")
                      .append(" nullable, data_default, char_used, virtual_column, column_id, hidden_column ");
            if (databaseLinkName != null && databaseLinkName.length() > 0) {
                sqlBuilder.append(" from SYS.ALL_TAB_COLS@").append(databaseLinkName);
            } else {
                sqlBuilder.append(" from SYS.ALL_TAB_COLS");
            }
            // Binary collation makes the owner and table name match exact and case-sensitive. LONG
            // and LONG RAW columns are filtered out on the source side only. Ordering by column_id
            // keeps rows of one id adjacent so the loop can compare each row with the previous
            // one, and data_type_owner nulls last decides which of those rows comes first.
            sqlBuilder.append(" where owner COLLATE BINARY = ? COLLATE BINARY and ")
                      .append(" table_name COLLATE BINARY = ? COLLATE BINARY")
                      .append(" and data_type not in ('LONG', 'LONG RAW') ")
                      .append(" order by column_id asc, data_type_owner asc nulls last");
        } else {
            // The target side reads only the connected user's own columns, matched on the target
            // object name alone, and applies no LONG filter.
            sqlBuilder.append("select /*+ opt_param('container_data', 'CURRENT_DICTIONARY') */ ")
                      .append(" column_name, data_type, data_length, data_precision, data_scale, char_length, ")
                      .append(" nullable, data_default, char_used, virtual_column, column_id, hidden_column ")
                      .append(" from SYS.USER_TAB_COLS")
                      .append(" where table_name COLLATE BINARY = ? COLLATE BINARY ")
                      .append(" order by column_id asc, data_type_owner asc nulls last");
        }
        // True only for a source read with creatingTargetTable set; every DDL step in the loop
        // checks it, so in all other cases createTableDDL stays empty and TableDetails receives an
        // empty string.
        final boolean sourceTypeAndCreatingTargetTable = (type.equalsIgnoreCase("SOURCE") &&
                                             creatingTargetTable) ? true : false;
        /* We have to use prepared statements to interact with the database.
         * The try-with-resources block below ensures that any resources
         * opened here will get closed at the end of this block.
         */
        try (OraclePreparedStatement ps = (OraclePreparedStatement) connection
                                                                .prepareStatement(sqlBuilder.toString())) {
            // Source binds owner then table name; target binds only the target object name, since
            // USER_TAB_COLS has no owner filter.
            if (type.equalsIgnoreCase("SOURCE")) {
                ps.setString(1, owner);
                ps.setString(2, tableName);
            } else {
                ps.setString(1, targetObjectName);
            }
            try (OracleResultSet rs = (OracleResultSet) ps.executeQuery()) {
                // Appended after the closing parenthesis of the DDL; it is never changed here, so
                // nothing follows the final ") ".
                String loggingState = "";
                if (sourceTypeAndCreatingTargetTable){
                    // The table name is enquoted and the statement opened before any row is read,
                    // e.g. CREATE TABLE followed by the enquoted name and "(".
                    targetObjectName = DataCopyDBUtils.EnquoteName(connection, targetObjectName);
                    createTableDDL.append("CREATE TABLE " + targetObjectName + "(");
                }
                final List<String> columnNames = new ArrayList<String>();
                final List<Column> columns = new ArrayList<Column>();
                String targetColumnName = null;
                while (rs.next()) {
                    String columnName = rs.getString("column_name");
                    final String dataType = rs.getString("data_type");
                    // getInt returns 0 for SQL NULL, so a precision or scale of 0 below means the
                    // dictionary left it unset; data_length is not final because a RAW length may
                    // be capped later.
                    Integer data_length = rs.getInt("data_length");
                    final Integer data_precision = rs.getInt("data_precision");
                    final Integer data_scale = rs.getInt("data_scale");
                    final Integer char_length = rs.getInt("char_length");
                    final String nullable = rs.getString("nullable");
                    final String data_default = rs.getString("data_default");
                    final String char_used = rs.getString("char_used");
                    final String virtual_code_used = rs.getString("virtual_column");
                    final Integer column_id = rs.getInt("column_id");
                    String hidden_column = rs.getString("hidden_column");

                    // need to filter out:
                    //  - hidden columns
                    //  - data types that are not Oracle Built-In datatypes
                    //  - repeated rows for the same column id

                    String defaultValue = "";
                    // Hidden columns are skipped but still record their id in both trackers, so
                    // any further row carrying that id is dropped as a duplicate too.
                    if (hidden_column.equalsIgnoreCase("YES")) {
                        currentColumnId = column_id;
                        lastColumnId = currentColumnId;
                        continue;
                    } // if hidden

                    // With ids 1, 2, 2, 3: the first row skips this test because currentColumnId
                    // is still 0; the first 2 differs from lastColumnId 1 and is kept; the second
                    // 2 equals lastColumnId 2 and is dropped; 3 is kept. Only the first row of
                    // each id survives.
                    if (currentColumnId > 0) { // for first column it is 0
                        currentColumnId = column_id;
                        if (currentColumnId.equals(lastColumnId)) {
                            continue;
                        }
                    }
                    // not duplicate and not hidden
                    currentColumnId = column_id;

                    // skip columns whose data type is not an Oracle built-in data type
                    if (!this.queryDataTypeMapping.isOracleBuiltInDataType(dataType)) {
                        // lastColumnId is updated on every skip except the duplicate one, so later
                        // rows repeating a skipped id are dropped as well.
                        lastColumnId = currentColumnId;
                        continue;
                    }

                    // From here on the source name is used in enquoted form, both in the returned
                    // lists and in the mapping lookup.
                    columnName = DataCopyDBUtils.EnquoteName(connection, columnName);
                    // getTargetColumnNameFromColumnMapping() already enquoted target column name, no need repeat double quote
                    if (sourceTypeAndCreatingTargetTable) {
                        // With no mappings the target column keeps the source's enquoted name; the
                        // lookup also falls back to it when no mapping matches. The name goes into
                        // the DDL before the type, for virtual and normal columns alike.
                        if (columnMappings != null && columnMappings.size() > 0) {
                            targetColumnName = getTargetColumnNameFromColumnMapping(columnName, columnMappings, connection);
                        } else {
                            targetColumnName = columnName;
                        }
                        createTableDDL.append(targetColumnName);
                    }
                    
                    // Virtual columns are written into the DDL with their expression but are never
                    // added to columns or columnNames, so they are absent from the returned lists.
                    if (virtual_code_used != null &&
                                virtual_code_used.equalsIgnoreCase("YES")) {
                        /* Skip the column and proceed as we have put it in the
                         * expression part.
                         */
                        if (sourceTypeAndCreatingTargetTable) {
                            // format is column name, column type, generated always as (expression) virtual
                            final StringBuilder virtualColumnBuilder = new StringBuilder();
                            // VARCHAR2 and CHAR get a BYTE or CHAR length chosen by char_used,
                            // falling back to the source NLS_LENGTH_SEMANTICS. NVARCHAR2 and NCHAR
                            // get char_length, NUMBER gets precision and scale only when precision
                            // is non-zero, RAW gets data_length, and other types get no length.
                            // Example: NUMBER with precision 10 and scale 2 yields " NUMBER (10,
                            // 2)  GENERATED ALWAYS AS (expr) VIRTUAL, ".
                            virtualColumnBuilder.append(" " + dataType + " ");
                            if (!(dataType.equalsIgnoreCase("VARCHAR2") || dataType.equalsIgnoreCase("CHAR"))) {
                                if (!(dataType.equalsIgnoreCase("NVARCHAR2") || dataType.equalsIgnoreCase("NCHAR"))) {
                                    if (dataType.equalsIgnoreCase("NUMBER")) {
                                        if (dataType.equalsIgnoreCase("NUMBER") && (data_precision != 0) ) {
                                            virtualColumnBuilder.append("(" + data_precision);
                                            if (data_scale != 0) {
                                                virtualColumnBuilder.append(", " + data_scale + ") ");
                                            } else {
                                                virtualColumnBuilder.append(") ");
                                            } // check if scale is passed or not
                                        } // number with precision    
                                    } else if (dataType.equalsIgnoreCase("RAW")) {
                                        virtualColumnBuilder.append("(" + data_length.toString() + ") ");
                                    } // raw
                                } else { // nvarchar2, nchar
                                    virtualColumnBuilder.append("(" + char_length.toString() + ") ");
                                }
                            } else if (char_used.equalsIgnoreCase("B")) {
                                virtualColumnBuilder.append("(" + data_length.toString() +  " BYTE) ");
                            } else if (char_used.equalsIgnoreCase("C")) { // char
                                virtualColumnBuilder.append("(" + char_length.toString() +  " CHAR) ");
                            } else { // utilize source NLS_LENGTH_SEMANTICS
                                // Reached only when char_used is neither B nor C, so the source
                                // NLS map must then contain NLS_LENGTH_SEMANTICS; any value other
                                // than BYTE is treated as character semantics.
                                final String sourceNLSLengthSemantics = sourceNLSParameterValues.get("NLS_LENGTH_SEMANTICS");
                                if (sourceNLSLengthSemantics.equalsIgnoreCase("BYTE")) {
                                    virtualColumnBuilder.append("(" + data_length.toString() +  " BYTE) ");
                                } else {
                                    virtualColumnBuilder.append("(" + char_length.toString() +  " CHAR) ");
                                }
                            } // varchar2, char
                            virtualColumnBuilder.append(" GENERATED ALWAYS AS (");
                            // For a virtual column the dictionary's data_default holds its
                            // expression, which becomes the GENERATED ALWAYS AS body unchanged.
                            virtualColumnBuilder.append(data_default + ") VIRTUAL, ");
                            createTableDDL.append(virtualColumnBuilder.toString());
                        }
                        lastColumnId = currentColumnId;
                        continue;
                    } else {
                        // The default text is copied verbatim after " DEFAULT " and appears only
                        // in the DDL; the Column records just whether a default exists.
                        boolean hasDataDefaultValue = false;
                        if (data_default != null &&
                                            data_default.length() > 0) {
                            defaultValue = " DEFAULT " + data_default;
                            hasDataDefaultValue = true;
                        }
                        // The Column keeps the enquoted source name and the raw dictionary sizes;
                        // nullable becomes true only for "Y".
                        final Column column = new Column(columnName, dataType, data_length, char_length, data_scale, data_precision,
                                                         char_used, column_id, nullable.equalsIgnoreCase("Y"), hasDataDefaultValue,
                                                         0);
                        // The target name and create-table flag are set only when mappings exist;
                        // without mappings the Column gets no separate target name.
                        if (sourceTypeAndCreatingTargetTable) {
                            if (columnMappings != null && columnMappings.size() > 0) {
                                column.setTargetColumnName(targetColumnName);
                                column.setIsCreateTable(true);
                            }
                        }
                        //set type of object
                        if (type.equalsIgnoreCase("SOURCE")) {
                            // 1 marks a column read from the source, 2 one read from the target.
                            column.setColumnType(1);
                        } else {
                            column.setColumnType(2);
                        }
                        columns.add(column);
                        columnNames.add(columnName);
                        lastColumnId = currentColumnId;
                        if (sourceTypeAndCreatingTargetTable) {
                            // construct create table ddl now
                            createTableDDL.append(" ");
                            createTableDDL.append(dataType);
                            // Types listed here get no parenthesized length from data_length. Each
                            // entry is tested by an exact case-insensitive match and by a
                            // case-sensitive prefix, so dictionary forms such as TIMESTAMP(6) WITH
                            // TIME ZONE or INTERVAL DAY(2) TO SECOND(6) are skipped too, since
                            // they carry their precision in the type name.
                            final String[] skipDataTypeLengths =
                                           { "DATE",
                                             "TIMESTAMP",
                                             "INTERVAL DAY",
                                             "INTERVAL YEAR",
                                             "NUMBER",
                                             "FLOAT",
                                             "DOUBLE",
                                             "LONG", 
                                             "LONG RAW",
                                             "BINARY_FLOAT", 
                                             "BINARY_DOUBLE",
                                             "ROWID",
                                             "CLOB",
                                             "NCLOB",
                                             "BLOB",
                                             "BFILE"
                                              }; // data types with non declared length
                            boolean setDataLength = true;
                            for (int i = 0; i < skipDataTypeLengths.length; i++ ) {
                                if (dataType.equalsIgnoreCase(skipDataTypeLengths[i])) {
                                    setDataLength = false;
                                    break;
                                }
                                if (dataType.startsWith(skipDataTypeLengths[i])) {
                                    setDataLength = false;
                                    break;
                                }
                            }
                            // The target MAX_STRING_SIZE sets the upper bounds for VARCHAR2,
                            // NVARCHAR2 and RAW lengths: STANDARD selects the smaller limits, and
                            // any other value the extended ones.
                            final String targetMaxStringSize = targetNLSParameterValues.get("MAX_STRING_SIZE");
                            if (setDataLength) {
                                createTableDDL.append("("); // length specified inside parenthesis
                                // have to handle nvarchar2, nchar, varchar2, char in long form
                                if (dataType.startsWith("NVARCHAR") || dataType.startsWith("NCHAR")) {
                                    final String sourceNLS_NCHAR_CharacterSet = sourceNLSParameterValues.get("NLS_NCHAR_CHARACTERSET");
                                    final String targetNLS_NCHAR_CharacterSet = targetNLSParameterValues.get("NLS_NCHAR_CHARACTERSET");
                                    if (dataType.startsWith("NVARCHAR")) {
                                        final String nvarchar2Size = generateCharSemanticClauseForNVarchar2(sourceNLS_NCHAR_CharacterSet,
                                                                                                             targetNLS_NCHAR_CharacterSet,
                                                                                                             column, char_length, creatingTargetTable,
                                                                                                             targetMaxStringSize);
                                        createTableDDL.append(nvarchar2Size);
                                    } else {
                                        createTableDDL.append(char_length); // char in long form
                                    }
                                    // NCHAR<size> always in terms of char semantics and not bytes
                                } else {
                                    if (dataType.startsWith("VARCHAR2") || dataType.startsWith("CHAR")) {
                                        final String sourceCharSet = sourceNLSParameterValues.get("NLS_CHARACTERSET");
                                        final String targetCharSet = targetNLSParameterValues.get("NLS_CHARACTERSET");
                                        // Byte-semantics VARCHAR2 and CHAR may be expanded when
                                        // the database character sets differ. Character semantics
                                        // copy char_length with a CHAR unit, e.g. VARCHAR2(20
                                        // CHAR), since a character count needs no change.
                                        if (char_used.equalsIgnoreCase("B")) {
                                            if (dataType.startsWith("VARCHAR2")) {
                                                String byteClause = generateByteSemanticClauseForVarchar2(sourceCharSet,
                                                                                                    targetCharSet,
                                                                                                    column, data_length, char_length,
                                                                                                    creatingTargetTable,
                                                                                                    targetMaxStringSize);
                                                createTableDDL.append(byteClause);
                                            } else {
                                                final String byteClause = generateByteSemanticClauseForCHAR(sourceCharSet,
                                                                                                    targetCharSet,
                                                                                                    column, data_length, char_length,
                                                                                                    creatingTargetTable);
                                                createTableDDL.append(byteClause);
                                            }
                                        } else if (char_used.equalsIgnoreCase("C")) {
                                            createTableDDL.append(char_length);
                                            createTableDDL.append(" CHAR"); // char semantics
                                        } else { // char_used is neither B nor C
                                            // utilize source NLS_LENGTH_SEMANTICS
                                            final String sourceNLSLengthSemantics = sourceNLSParameterValues.get("NLS_LENGTH_SEMANTICS");
                                            if (sourceNLSLengthSemantics.equalsIgnoreCase("BYTE")) {
                                                if (dataType.startsWith("VARCHAR2")) {
                                                    final String byteClause = generateByteSemanticClauseForVarchar2(sourceCharSet,
                                                                                                        targetCharSet,
                                                                                                        column, data_length, char_length,
                                                                                                        creatingTargetTable,
                                                                                                        targetMaxStringSize);
                                                    createTableDDL.append(byteClause);
                                                } else {
                                                    // CHAR under default byte semantics keeps
                                                    // data_length unexpanded, unlike the explicit B
                                                    // case, which goes through
                                                    // generateByteSemanticClauseForCHAR.
                                                    createTableDDL.append(data_length.toString() + " BYTE");
                                                }
                                            } else { // char semantics
                                                createTableDDL.append(char_length);
                                                createTableDDL.append(" CHAR"); // char semantics 
                                            }
                                        } // byte length semantics
                                    } else {
                                        // not varchar2 or char and length would be specified
                                        if (dataType.equalsIgnoreCase("RAW")) {
                                            // RAW above 2000 bytes is capped for a STANDARD
                                            // target, e.g. RAW(4000) becomes RAW(2000). The Column
                                            // built earlier keeps the original 4000, because only
                                            // the local variable is reassigned. Other types
                                            // reaching this branch copy data_length as a byte
                                            // count.
                                            if ((targetMaxStringSize.equalsIgnoreCase("STANDARD")) && (data_length > 2000)) {
                                                data_length = 2000;
                                            }
                                        }
                                        createTableDDL.append(data_length);
                                    } // common length specification in bytes
                                } // other data types with no length semantics indicated
                                createTableDDL.append(")");
                            }
                            // NUMBER gets its length only when a precision is set
                            if (dataType.equals("NUMBER") && (data_precision != 0) ) {
                                createTableDDL.append("(" + data_precision);
                                if (data_scale != 0) {
                                    createTableDDL.append(", " + data_scale + ")");
                                } else {
                                    createTableDDL.append(")");
                                } // check if scale is passed or not
                            } // number with precision
                            // append default value if present
                            if (defaultValue.length() > 0) {
                                createTableDDL.append(defaultValue);
                            }

                            // always add new col def
                            createTableDDL.append(", ");
                            lastColumnId = currentColumnId;
                        } // if source and creating target table
                    }
                }

                // The last definition always ends in ", ", so deleting the character at length
                // minus 2 drops that comma and keeps the space; "A" NUMBER,  then becomes "A"
                // NUMBER ) once the parenthesis is appended.
                if (sourceTypeAndCreatingTargetTable) {
                    // remove last added , trailing 2 chars
                    createTableDDL.deleteCharAt(createTableDDL.length() - 2);
                    createTableDDL.append(") ");
                    createTableDDL.append(loggingState);
                }


                List<TableConstraint> tableConstraints = new ArrayList<TableConstraint>();
                // Constraints are read only for the source, and the target side returns an empty
                // list. The reader receives this object, the filtered column list and the
                // mappings.
                if (type.equalsIgnoreCase("SOURCE")) {
                    final TableConstraintReader constraintReader = new TableConstraintReader();
                    tableConstraints = constraintReader.getTableConstraints(connection, this, owner, tableName, columns, columnMappings, cloudDBLink, ordsLogger);
                }

                // The DDL string is empty unless this was a source read with creatingTargetTable
                // set.
                final TableDetails tableDetails = new TableDetails(createTableDDL.toString(), columns, columnNames, tableConstraints);
                return tableDetails;
            } // rs
        } catch (final SQLException se) {
            // Any SQLException from preparing, executing or reading rows is wrapped with its
            // localized message and the cause attached; try-with-resources has already closed the
            // result set and statement by then.
            final String errorMsg = "Data Ingest: SQL Exception occurred in TableColumnReader, error message is "
                                    + se.getLocalizedMessage();
            final ADPDIRunTimeException adpdiRunTimeException = new ADPDIRunTimeException(errorMsg, se, true);
            throw adpdiRunTimeException;
        }
    } // getTableDetails()

    // used to get the target column name when generating the initial build statement sql
    // columnMappings map user supplied source to target names

    /* Example of column mapping input
    source column empname
    target column RENAME_EMPNAME
    source column empno
    target column RENAME_EMPNO
    source column workdept
    target column RENAME_WORKDEPT
     */

    public String getTargetColumnNameFromColumnMapping(final String sourceColumnName,
                                                       final List<SourceTargetColumnMapperObject> columnMappings,
                                                       final OracleConnection connection) {
        // names already come in enquoted
        String targetColumnName = null;
        // Scans the mappings in order. Each mapping's source name is enquoted and compared exactly
        // and case-sensitively with the already-enquoted sourceColumnName, and the first match
        // ends the scan even if a later mapping repeats the name.
        boolean found = false;
        for (final SourceTargetColumnMapperObject columnMapperObject : columnMappings) {
            String nextMappingSourceColumnName = columnMapperObject.getSourceColumn();
            nextMappingSourceColumnName = DataCopyDBUtils.EnquoteName(connection, nextMappingSourceColumnName);
            if (sourceColumnName.equals(nextMappingSourceColumnName)) {
                // found matching column
                targetColumnName = columnMapperObject.getTargetColumn();
                // A matching mapping with a null or empty target name counts as not found, so the
                // source name is kept.
                if ((targetColumnName != null) &&
                             (targetColumnName.length() > 0)) {
                    targetColumnName = DataCopyDBUtils.EnquoteName(connection, targetColumnName);
                    found = true;
                } else {
                    found = false;
                }
                break;
            }
        }


        // For example, EMPNAME mapped to RENAME_EMPNAME returns RENAME_EMPNAME in enquoted form,
        // while a column with no usable mapping returns its own enquoted name unchanged.
        if (!found) {
            targetColumnName = sourceColumnName;
        }
        return targetColumnName;
    } // getTargetColumnNameFromColumnMapping()

    /**
     * Builds the size text for a byte-semantics CHAR column. Only when creating the table and when
     * the source and target NLS_CHARACTERSET differ (compared case-insensitively) is the byte
     * length tripled, capped at 2000; the new length is also recorded through
     * setExpandedByteLength. Otherwise data_length is returned as is with a BYTE unit.
     */
    private String
        generateByteSemanticClauseForCHAR(String sourceCharSet, String targetCharSet,
                                            Column column,
                                            Integer data_length, Integer char_length,
                                            boolean creatingTargetTable) {
        String byteSemanticClause = "";
        Integer expandedByteLength = 0;
        final Integer maxStandardLength = 2000;
        // 666 is the largest length whose triple still fits: 666 * 3 = 1998, while 667 * 3 = 2001
        // would exceed the 2000 cap.
        final Integer maxMaxExpandedStandardLength = 666; // 3 * 666
        if (creatingTargetTable) {
            if (!sourceCharSet.equalsIgnoreCase(targetCharSet)) {
                // With differing character sets, 100 gives "300 BYTE" and 700 gives "2000 BYTE".
                if (data_length <= maxMaxExpandedStandardLength) {
                    // expand the length
                    expandedByteLength = data_length * 3;
                    byteSemanticClause = expandedByteLength.toString() + " BYTE";
                    column.setExpandedByteLength(expandedByteLength);
                } else { // use max
                    expandedByteLength = maxStandardLength;
                    byteSemanticClause = expandedByteLength.toString() + " BYTE";
                    column.setExpandedByteLength(expandedByteLength);
                }
            } else { // use the non-expanded
                byteSemanticClause = data_length.toString() + " BYTE";
            }
        } else { // use the non-expanded
            byteSemanticClause = data_length.toString() + " BYTE";
        }
        return byteSemanticClause;
    }

    /**
     * Builds the size text for a byte-semantics VARCHAR2 column. With differing character sets
     * during table creation the byte length is tripled, and the cap depends on the target
     * MAX_STRING_SIZE; any expanded value is recorded on the Column. Otherwise data_length is kept
     * with a BYTE unit.
     */
    private String
        generateByteSemanticClauseForVarchar2(String sourceCharSet, String targetCharSet,
                                                Column column,
                                                Integer data_length, Integer char_length,
                                                boolean creatingTargetTable, String targetMaxStringSize) {
        String byteSemanticClause = "";
        Integer expandedByteLength = 0;
        final Integer maxStandardForMaxSize = 4000;
        final Integer maxExtendedForMaxSize = 32767;

        // Integer division gives 1333 and 10922, the largest lengths whose triples (3999 and
        // 32766) stay within 4000 and 32767.
        final Integer  maxExpandedStandardForMaxSizeMax = maxStandardForMaxSize / 3;
        final Integer  maxExpandedExtendedForMaxSizeMax = maxExtendedForMaxSize / 3;
        if (creatingTargetTable) {
            if (!sourceCharSet.equalsIgnoreCase(targetCharSet)) {
                // expand byte length to 3x length for varchar2 in byte length semantics
                if (data_length <= maxExpandedStandardForMaxSizeMax) {
                    // expand the length
                    expandedByteLength = data_length * 3;
                    byteSemanticClause = expandedByteLength.toString() + " BYTE";
                    column.setExpandedByteLength(expandedByteLength);
                } else { // use the max if targeted for MAX_STRING_SIZE STANDARD
                    // Above 1333 a STANDARD target gets the 4000 cap, e.g. 2000 gives "4000 BYTE".
                    // Any other setting tries the extended bound, so 2000 gives "6000 BYTE" and
                    // 20000 gives "32767 BYTE".
                    if (targetMaxStringSize.equalsIgnoreCase("STANDARD")) {
                        expandedByteLength = maxStandardForMaxSize;
                        byteSemanticClause = expandedByteLength.toString() + " BYTE";
                        column.setExpandedByteLength(expandedByteLength);
                    } else { // use max extended sizing
                        if (data_length <= maxExpandedExtendedForMaxSizeMax) {
                            // expand the length
                            expandedByteLength = data_length * 3;
                            byteSemanticClause = expandedByteLength.toString() + " BYTE";
                            column.setExpandedByteLength(expandedByteLength);
                        } else {
                            expandedByteLength = maxExtendedForMaxSize;
                            byteSemanticClause = expandedByteLength.toString() + " BYTE";
                            column.setExpandedByteLength(expandedByteLength);
                        }
                    }
                }
            } else { // use the non-expanded
                byteSemanticClause = data_length.toString() + " BYTE";
            }
        } else { // use the non-expanded
            byteSemanticClause = data_length.toString() + " BYTE";
        }
        return byteSemanticClause;
    }

    /**
     * Builds the length for an NVARCHAR2 column as a bare number, because NVARCHAR2 lengths are
     * counted in characters. When creating the table with differing national character sets,
     * char_length is doubled up to a cap chosen by the target national character set and
     * MAX_STRING_SIZE. The result is stored through the same setExpandedByteLength setter.
     */
    private String
        generateCharSemanticClauseForNVarchar2(String sourceNCharSet, String targetNCharSet,
                                            Column column,
                                            Integer char_length,
                                            boolean creatingTargetTable, String targetMaxStringSize) {
        String charSemanticClause = "";
        Integer expandedCharLength = 0;
        final Integer maxStandardForAL16UTF16 = 2000;
        final Integer maxStandardForUTF8 = 4000;
        final Integer maxExtendedForAL16UTF16 = 16383;
        final Integer maxExtendedForUTF8 = 32767;
        Integer maxStandardLength = 0;
        Integer maxExtendedLength = 0;

        // Caps follow the target national character set: AL16UTF16 allows 2000 or 16383 and UTF8
        // allows 4000 or 32767, for standard and extended sizing respectively. Any other name is
        // given the AL16UTF16 caps.
        if (targetNCharSet.equalsIgnoreCase("AL16UTF16")) {
            maxStandardLength = maxStandardForAL16UTF16;
            maxExtendedLength = maxExtendedForAL16UTF16;
        } else if (targetNCharSet.equalsIgnoreCase("UTF8")) {
            maxStandardLength = maxStandardForUTF8;
            maxExtendedLength = maxExtendedForUTF8;
        } else { // assume AL16UTF16
            maxStandardLength = maxStandardForAL16UTF16;
            maxExtendedLength = maxExtendedForAL16UTF16;
        }
        if (creatingTargetTable) {
            if (!sourceNCharSet.equalsIgnoreCase(targetNCharSet)) {
                // STANDARD target: for AL16UTF16, lengths below 1000 are doubled (999 gives 1998)
                // and 1000 or more give 2000. For UTF8 the threshold is 2000 and the cap 4000.
                // Example with source UTF8 and target AL16UTF16: 500 gives "1000" and 1500 gives
                // "2000".
                if (targetMaxStringSize.equalsIgnoreCase("STANDARD")) {
                    if (targetNCharSet.equalsIgnoreCase("AL16UTF16")) {
                        if (char_length < 1000) {
                            // expand the length
                            expandedCharLength = char_length * 2;
                            charSemanticClause = expandedCharLength.toString();
                            column.setExpandedByteLength(expandedCharLength);
                        } else {   
                            expandedCharLength = maxStandardLength;
                            charSemanticClause = expandedCharLength.toString();
                            column.setExpandedByteLength(expandedCharLength);
                        }
                    } else if (targetNCharSet.equalsIgnoreCase("UTF8")) {
                        if (char_length < 2000) {
                            // expand the length
                            expandedCharLength = char_length * 2;
                            charSemanticClause = expandedCharLength.toString();
                            column.setExpandedByteLength(expandedCharLength);
                        } else {   
                            expandedCharLength = maxStandardLength;
                            charSemanticClause = expandedCharLength.toString();
                            column.setExpandedByteLength(expandedCharLength);
                        }
                    } else { // any other setting is treated as AL16UTF16
                        if (char_length < 1000) {
                            // expand the length
                            expandedCharLength = char_length * 2;
                            charSemanticClause = expandedCharLength.toString();
                            column.setExpandedByteLength(expandedCharLength);
                        } else {   
                            expandedCharLength = maxStandardLength;
                            charSemanticClause = expandedCharLength.toString();
                            column.setExpandedByteLength(expandedCharLength);
                        }
                    }
                } else {
                    // extended max string size
                    if (targetNCharSet.equalsIgnoreCase("AL16UTF16")) {
                        // Extended target: for AL16UTF16, lengths below 8192 are doubled (8191
                        // gives 16382), and 8192 or more give 16383. For UTF8, lengths below 16384
                        // are doubled (16383 gives 32766), and larger ones give 32767.
                        if (char_length < 8192) {
                            // expand the length
                            expandedCharLength = char_length * 2;
                            charSemanticClause = expandedCharLength.toString();
                            column.setExpandedByteLength(expandedCharLength);
                        } else {   
                            expandedCharLength = maxExtendedLength;
                            charSemanticClause = expandedCharLength.toString();
                            column.setExpandedByteLength(expandedCharLength);
                        }
                    } else if (targetNCharSet.equalsIgnoreCase("UTF8")) {
                        if (char_length < 16384) {
                            // expand the length
                            expandedCharLength = char_length * 2;
                            charSemanticClause = expandedCharLength.toString();
                            column.setExpandedByteLength(expandedCharLength);
                        } else {   
                            expandedCharLength = maxExtendedLength;
                            charSemanticClause = expandedCharLength.toString();
                            column.setExpandedByteLength(expandedCharLength);
                        }
                    } else { // any other setting is treated as AL16UTF16
                        if (char_length < 8192) {
                            // expand the length
                            expandedCharLength = char_length * 2;
                            charSemanticClause = expandedCharLength.toString();
                            column.setExpandedByteLength(expandedCharLength);
                        } else {   
                            expandedCharLength = maxExtendedLength;
                            charSemanticClause = expandedCharLength.toString();
                            column.setExpandedByteLength(expandedCharLength);
                        }
                    }
                }
            } else { // use the non-expanded
                // Matching national character sets keep the source length, e.g. 100 stays "100",
                // and no expanded length is recorded.
                charSemanticClause = char_length.toString();
            }
        } else { // use the non-expanded
            charSemanticClause = char_length.toString();
        }
        return charSemanticClause;
    }
}
