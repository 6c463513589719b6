/*
 * Builds and runs the Oracle SQL that moves one source table into the connected target schema,
 * mostly across a database link. Callers check that the link, the source table and the target
 * exist, create or truncate the target, and optionally recreate a DBMS_ERRLOG error table. They
 * then copy rows with INSERT…SELECT or MERGE and check the error table for rejected rows. Every
 * method shares the one OracleConnection, and most report progress and a replayable SQL script
 * through the EnQueue. Identifiers go through EnquoteName before they enter SQL text, while
 * dictionary lookups bind the raw names. SQLExceptions are wrapped in ADPDIRunTimeException,
 * except in formatNumber and isPrimaryConstraintNameUsed.
 */
package oracle.dataingest.databaseutil;

import java.nio.charset.Charset;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.dataingest.messagequeue.EnQueue;
import oracle.dataingest.messagequeue.MessagesAndParameters;
import oracle.dataingest.metadata.model.CloudDatabaseLink;
import oracle.dataingest.metadata.model.TableConstraint;
import oracle.dataingest.metadata.model.TableDetails;
import oracle.dataingest.model.ADPDIRunTimeException;
import oracle.dataingest.model.SourceFilter;
import oracle.dataingest.model.SourceObject;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.jdbc.OracleStatement;

public class DataCopyDBUtils {

    /**
     * The single connection on which every query, DDL statement and commit runs, so a commit in
     * copyDataUsingDBLink or mergeDataUsingDBLink also commits any other pending work on it.
     */
    private final OracleConnection conn;
    /**
     * Receives the progress messages (message key plus name/value pairs) and the SQL text logged
     * for replay. checkIfTargetTableExists and getNLSParameterValues skip logging when it is null,
     * while the other methods call it directly.
     */
    private final EnQueue enQueue;
    /**
     * Link wrapper that checkIfSourceTableExists and getNLSParameterValues use to point their
     * dictionary queries at the source; the copy and merge methods take their own
     * CloudDatabaseLink argument instead.
     */
    private final CloudDatabaseLink cloudDBLink;
    // Provides common methods:
    // addTargetTableConstraints
    // checkIfAnyDataErrors
    // checkIfDatabaseLinkExists
    // checkIfSourceTableExists
    // checkIfTargetTableExists
    // checkIfUserHasDatabasePrivilege
    // copyDataUsingDBLink
    // createSynonymForRemoteTable
    // createViewForRemoteTable
    // createTable
    // dropTable
    // getCurrentTargetSchema
    // getNLSParameterValues
    // getRemoteSchema
    // getSourceTableByteSize
    // isDBCredentialNameForDBLinkAvailable
    // recreateDataLoadingErrorLogTable
    // truncateTable

    private final String errorLogTablePrefix;

    /**
     * Ids accepted by checkIfUserHasDatabasePrivilege; each maps to the privilege name that is
     * bound into the SESSION_PRIVS query.
     */
    public static final int CREATE_DATABASE_LINK = 1;
    public static final int CREATE_VIEW = 2;

    /**
     * Scope values for checkIfTargetTableExists, compared there with equalsIgnoreCase; each picks
     * a different dictionary query.
     */
    public static final String ALL_TABLE_NAMESPACE_OBJECTS = "all_table_namespace_objects";
    public static final String TABLE_OBJECTS_ONLY = "table_objects_only";
    public static final String SYNONYM_OBJECTS_ONLY = "synonym_objects_only";
    public static final String ALL_OBJECTS_BESIDES_TABLES = "all_objects_besides_tables";
    public static final String ALL_OBJECTS_BESIDES_VIEWS = "all_objects_besides_views";

    /**
     * Parameter names placed in the NameValuePair arrays sent with queued messages, shared so the
     * same name is used for the same value across methods.
     */
    private static final String ERROR_MSG_NAME_STR = "errorMsg";
    private static final String TABLE_NAME_STR = "tableName";
    private static final String TARGET_TABLE_NAME_STR = "targetTableName";

    /**
     * Keeps the link wrapper supplied by the caller, so source-side dictionary queries in this
     * instance go through that link.
     */
    public DataCopyDBUtils(OracleConnection conn, EnQueue enQueue,
                           CloudDatabaseLink cloudDBLink, String errorLogTablePrefix,
                           final Log ordsLogger) {
        this.conn = conn;
        this.enQueue = enQueue;
        this.cloudDBLink = cloudDBLink;
        this.errorLogTablePrefix = errorLogTablePrefix;
    }

    /**
     * Variant for use without a known link.
     */
    public DataCopyDBUtils(OracleConnection conn, EnQueue enQueue, String errorLogTablePrefix,
                           final Log ordsLogger) {
        this.conn = conn;
        this.enQueue = enQueue;
        // A wrapper built from an empty link name, which is what appendDBLinkName receives in
        // checkIfSourceTableExists and getNLSParameterValues for instances made this way.
        this.cloudDBLink = new CloudDatabaseLink("");
        this.errorLogTablePrefix = errorLogTablePrefix;
    }

    /**
     * Adds some of the non-referential integrity table constraints to the specified target
     * table.
     *
     * @param tableObj - source object whose target table gets the constraints
     * @param constraints - list of TableConstraint objects containing the non-referential integrity
     *                      table constraints to add
     * @throws ADPDIRunTimeException
     */
    public void addTargetTableConstraints(SourceObject tableObj, List<TableConstraint> constraints)
    throws ADPDIRunTimeException {
        // Each constraint is applied by its own ALTER TABLE statement; an empty list runs nothing,
        // and the first failure stops the loop, leaving the constraints already added in place.
        String alterSQL = "";
        OraclePreparedStatement alterStmt;

        for (TableConstraint constraint : constraints) {
            // The DDL is produced by the TableConstraint for the target object name, not the
            // source name.
            alterSQL = constraint.getAlterTableAddConstraintDDL(tableObj.getTargetObjectName());

            try {

                alterStmt = (OraclePreparedStatement)
                    conn.prepareStatement(alterSQL);

                try {

                    // Runs the ALTER before logging, so the info message and the replay SQL are
                    // recorded only for constraints that were actually added.
                    alterStmt.executeUpdate();

                    enQueue.logCopySourceMessage(tableObj,
                        "adpdcu.ADPDCU_WT_INFO_ADDING_CONSTRAINT_DEFINITION",
                        new MessagesAndParameters.NameValuePair[] {
                            new MessagesAndParameters.NameValuePair("alterSQL", alterSQL) });

                    // The replay SQL is filed under the source owner.name, matching how the other
                    // methods key their logs.
                    enQueue.logCopySourceSql(tableObj.getOwner() + "." + tableObj.getName(), alterSQL);

                } finally {
                    if (alterStmt != null) {
                        alterStmt.close();
                    }
                }

            } catch (SQLException se) {
                // Any SQL failure, whether preparing or executing, aborts the whole call with the
                // driver's localized text inside the message.
                String errorMsg = "Data Ingest: SQL Exception occurred in addTargetTableConstraints, error is " + se.getLocalizedMessage();
                ADPDIRunTimeException adpdiRunTimeException =
                        new ADPDIRunTimeException(errorMsg, se, false);
                throw adpdiRunTimeException;
            }
        }
    }

    /**
     * Returns true when the error log table for this object's target holds at least one row,
     * meaning LOG ERRORS captured a rejected row during the load. Returns false if that table does
     * not exist, without querying it.
     */
    public boolean checkIfAnyDataErrors(SourceObject tableObj) throws ADPDIRunTimeException {
        boolean ret = false;
        String tableName = tableObj.getTargetObjectName();
        // The error table name is derived the same way as in recreateDataLoadingErrorLogTable and
        // the LOG ERRORS clause: the prefix plus the raw target name, so all three refer to the
        // same table.
        String errTableName = errorLogTablePrefix + tableName;
        final int maxByteLen = 128;
        Charset charset = Charset.forName("UTF-8");
        // Names longer than 128 UTF-8 bytes are cut at a character boundary. For example, a
        // 130-byte ASCII name keeps its first 128 characters.
        if (errTableName.getBytes(charset).length > maxByteLen) {
            errTableName =
            getTruncatedMultiByteString(errTableName, maxByteLen);
        }
        
        // The existence check binds the raw, unquoted name, because the dictionary query compares
        // it as-is against USER_TABLES.
        boolean exists = checkIfTargetTableExists(tableObj, errTableName, "table_objects_only");

        String errorTableName = EnquoteName(this.conn, errTableName);
        // ROWNUM < 2 stops the scan after the first row, so COUNT(*) is only ever 0 or 1 and the
        // check stays cheap on large error tables.
        String sql = "SELECT COUNT(*) errors_found FROM " + errorTableName + " WHERE ROWNUM < 2";
        int resultCount;

        // When the table is missing, the query is skipped so that no "table does not exist" error
        // is raised, and the method returns false.
        if (exists) {
            try {
                OraclePreparedStatement targetStmt = (OraclePreparedStatement)
                    conn.prepareStatement(sql);

                try {

                    OracleResultSet rs = (OracleResultSet) targetStmt.executeQuery();

                    try {
                        while (rs.next()) {
                            resultCount = rs.getInt(1);
                            if (resultCount > 0) {
                                ret = true;
                            }
                        }
                    } finally {
                        if (rs != null) {
                            rs.close();
                        }
                    }

                } finally {
                    if (targetStmt != null) {
                        targetStmt.close();
                    }
                }

            } catch (SQLException se) {
                String errorMsg = "Data Ingest: SQL Exception occurred in checkIfAnyDataErrors, error is " + se.getLocalizedMessage();
                ADPDIRunTimeException adpdiRunTimeException =
                        new ADPDIRunTimeException(errorMsg, se, true);
                throw adpdiRunTimeException;
            }
        }
        return ret;

    }

    /**
     * Returns whether a link with exactly this name is owned by the current user. The match is
     * binary, so the name must be passed in the case the dictionary stores it.
     */
    public boolean checkIfDatabaseLinkExists(String databaseLinkName) throws ADPDIRunTimeException {
        // COUNT(*) without GROUP BY always returns one row, so this starting value is always
        // replaced by the count test below.
        boolean ret = true;

        String sql = "select /*+ opt_param('container_data', 'CURRENT_DICTIONARY') */  count(*) link_count " +
        "from SYS.USER_DB_LINKS " +
        " where db_link COLLATE BINARY = ? COLLATE BINARY";
        OraclePreparedStatement sourceStmt;
        int resultCount;

        try {
            sourceStmt = (OraclePreparedStatement)
                conn.prepareStatement(sql);

            try {

                // The link name is bound, not concatenated, so no quoting is needed here.
                sourceStmt.setString(1, databaseLinkName);

                OracleResultSet rs = (OracleResultSet) sourceStmt.executeQuery();

                try {
                    while (rs.next()) {
                        resultCount = rs.getInt("link_count");
                        if (resultCount > 0) {
                            ret = true;
                        } else {
                            ret = false;
                        }
                    }
                } finally {
                    if (rs != null) {
                        rs.close();
                    }
                }

            } finally {
                if (sourceStmt != null) {
                    sourceStmt.close();
                }
            }

        } catch (SQLException se) {
            String errorMsg = "Data Ingest: SQL Exception occurred in checkIfDatabaseLinkExists, error is " + se.getLocalizedMessage();
            ADPDIRunTimeException adpdiRunTimeException =
                    new ADPDIRunTimeException(errorMsg, se, true);
            throw adpdiRunTimeException;
        }

        return ret;
    }

    /**
     * Checks whether the specified source object exists on the connected source database.
     * The source objects will be tables only.
     *
     * @param tableObj - SourceObject (table) to be checked.
     * @return boolean value - true if the table exists in the connected database, otherwise false
     * @throws ADPDIRunTimeException
     */
    public boolean checkIfSourceTableExists(SourceObject tableObj) throws ADPDIRunTimeException {
        // As with the link check, the single COUNT(*) row always overwrites this value.
        boolean ret = true;

        String owner = tableObj.getOwner();
        String tableName = tableObj.getName();

        // ALL_OBJECTS is read through the instance's cloudDBLink, so the lookup runs where the
        // source lives. It is restricted to namespace 1 and object type TABLE, which means views
        // or synonyms with that name do not count.
        String sql = "select /*+ opt_param('container_data', 'CURRENT_DICTIONARY') */ count(*) table_count " +
        "from " + this.cloudDBLink.appendDBLinkName("SYS.ALL_OBJECTS") +
        "  where namespace = 1 and object_type COLLATE BINARY = 'TABLE' COLLATE BINARY and " +
        " owner COLLATE BINARY = ? COLLATE BINARY and object_name COLLATE BINARY = ? COLLATE BINARY";
        OraclePreparedStatement sourceStmt;
        int resultCount;

        try {
            sourceStmt = (OraclePreparedStatement) conn.prepareStatement(sql);

            try {

                // Owner and name are bound raw and compared with binary collation, so both must
                // match the stored case exactly; for example, "hr" will not find a table owned by
                // HR.
                sourceStmt.setString(1, owner);
                sourceStmt.setString(2, tableName);

                OracleResultSet rs = (OracleResultSet) sourceStmt.executeQuery();

                try {

                    while (rs.next()) {
                        resultCount = rs.getInt("table_count");
                        if (resultCount > 0) {
                            ret = true;
                        } else {
                            ret = false;
                        }
                    }
                } finally {
                    if (rs != null) {
                        rs.close();
                    }
                }

            } finally {
                if (sourceStmt != null) {
                    sourceStmt.close();
                }
            }

        } catch (SQLException se) {
            String errorMsg = "Data Ingest: SQL Exception occurred in checkIfSourceTableExists, error is " + se.getLocalizedMessage();
            ADPDIRunTimeException adpdiRunTimeException =
                    new ADPDIRunTimeException(errorMsg, se, true);
            throw adpdiRunTimeException;
        }

        return ret;
    }

    /**
     *  Checks if a specified table is present in the connected database.
     * @param tableObj
     * @param tableName - specified table name to check
     * @param namespace_scope - one of the 4 following namespace scope values
     * (ALL_TABLE_NAMESPACE_OBJECTS, TABLE_OBJECTS_ONLY,
     * ALL_OBJECTS_BESIDES_TABLES, ALL_OBJECTS_BESIDES_VIEWS)
     * @return true if a matching object exists
     * @throws ADPDIRunTimeException
     */
    public boolean checkIfTargetTableExists(SourceObject tableObj, String tableName, String namespace_scope)
    throws ADPDIRunTimeException {
        boolean ret = false;


        String qualifiedSourceTableName = tableObj.getOwner() + "." + tableObj.getName();
        
        
        // tableObj only serves to label the log entries; the name actually checked is the
        // tableName argument, which may differ from the target name, as with error log tables.
        if (enQueue != null) {
            enQueue.logCopySourceMessage(qualifiedSourceTableName, "adpdcu.ADPDCU_WT_INFO_CHECKING_TARGET_TABLE_EXISTS_MSG",
                    new MessagesAndParameters.NameValuePair[] {
                new MessagesAndParameters.NameValuePair(TABLE_NAME_STR, tableName)});
        }

        String sql = "";

        // Each scope queries the current user's own objects. The first counts any namespace-1
        // object with the name, the second only real tables, and the last two exclude tables or
        // views respectively, so a caller can test for a name clash with a particular kind of
        // object.
        if (namespace_scope.equalsIgnoreCase(ALL_TABLE_NAMESPACE_OBJECTS)) {
            sql = "select /*+ opt_param('container_data', 'CURRENT_DICTIONARY') */ count(*) table_count " +
            "from SYS.USER_OBJECTS " +
            " where namespace = 1 and object_name COLLATE BINARY = ? COLLATE BINARY";
        } else if (namespace_scope.equalsIgnoreCase(TABLE_OBJECTS_ONLY)) {
            sql = "select /*+ opt_param('container_data', 'CURRENT_DICTIONARY') */ count(*) table_count " +
            "from SYS.USER_TABLES where TABLE_NAME COLLATE BINARY = ? COLLATE BINARY";
        } else if (namespace_scope.equalsIgnoreCase(ALL_OBJECTS_BESIDES_TABLES)) {
            sql = "select /*+ opt_param('container_data', 'CURRENT_DICTIONARY') */ count(*) table_count " +
            "from SYS.USER_OBJECTS " +
            " where namespace = 1 and object_type COLLATE BINARY != 'TABLE' COLLATE BINARY " +
            " and object_name COLLATE BINARY = ? COLLATE BINARY";
        } else if (namespace_scope.equalsIgnoreCase(ALL_OBJECTS_BESIDES_VIEWS)) {
            sql = "select /*+ opt_param('container_data', 'CURRENT_DICTIONARY') */ count(*) table_count " +
            "from SYS.USER_OBJECTS " +
            " where namespace = 1 and object_type COLLATE BINARY != 'VIEW' COLLATE BINARY and " +
            " object_name COLLATE BINARY = ? COLLATE BINARY";
        } else {
            // Any other scope value throws before any SQL runs; the null cause marks it as an
            // argument error rather than a database error.
            String errorMsg1 = "Invalid namespace scope provided. Provided namespace scope is " + namespace_scope;
            ADPDIRunTimeException adpdiRunTimeException =
                   new ADPDIRunTimeException(errorMsg1, null, true);
            throw adpdiRunTimeException;
        }

        OraclePreparedStatement targetStmt;
        int resultCount;

        try {
            targetStmt = (OraclePreparedStatement)
                conn.prepareStatement(sql);

            try {

                // The name is bound raw; callers pass unquoted names here even when they later use
                // an enquoted form in DDL.
                targetStmt.setString(1, tableName);
                OracleResultSet rs = (OracleResultSet) targetStmt.executeQuery();
                try {
                    // The count query yields one row, so ret becomes true exactly when the count
                    // is at least 1.
                    while (rs.next()) {
                        resultCount = rs.getInt("table_count");
                        if (resultCount > 0) {
                            ret = true;
                        }
                    }
                } finally {
                    if (rs != null) {
                        rs.close();
                    }
                }
            } finally {
                if (targetStmt != null) {
                    targetStmt.close();
                }
            }
        } catch (SQLException se) {
            // The failure is logged as two queued messages, the second carrying the driver text,
            // before being rethrown wrapped.
            String errorMsg = se.getLocalizedMessage();
            if (enQueue != null) {
                enQueue.logCopySourceMessage(qualifiedSourceTableName, "adpdcu.ADPDCU_WT_ERROR_CHECKING_TABLE_EXISTS1",
                        new MessagesAndParameters.NameValuePair[] {
                    new MessagesAndParameters.NameValuePair(TABLE_NAME_STR, tableName) });
    
                enQueue.logCopySourceMessage(qualifiedSourceTableName, "adpdcu.ADPDCU_WT_ERROR_CHECKING_TABLE_EXISTS2",
                        new MessagesAndParameters.NameValuePair[] {
                    new MessagesAndParameters.NameValuePair(TABLE_NAME_STR, tableName),
                    new MessagesAndParameters.NameValuePair(ERROR_MSG_NAME_STR, errorMsg) });
            }
            String errorMsg2 = "Data Ingest: SQL Exception occurred in checkIfTargetTableExists, error is " + se.getLocalizedMessage();
            ADPDIRunTimeException adpdiRunTimeException =
                new ADPDIRunTimeException(errorMsg2, se, true);
            throw adpdiRunTimeException;
        }

        return ret;
    }

    /**
     * Tests the privileges currently active in the session, by one of the CREATE_DATABASE_LINK or
     * CREATE_VIEW ids.
     */
    public boolean checkIfUserHasDatabasePrivilege(int privilegeId) throws ADPDIRunTimeException {
        boolean ret = false;
        // todo:  should we also be checking for the "create any database link" as well??

        String sql = "select count(*) priv_count from SYS.SESSION_PRIVS" +
        " where PRIVILEGE in (?)";
        OraclePreparedStatement targetStmt;
        int resultCount;

        try {
            targetStmt = (OraclePreparedStatement)
                conn.prepareStatement(sql);

            try {

                // Only one placeholder exists, so exactly one privilege name is bound; an unknown
                // id falls back to the database-link privilege.
                switch (privilegeId) {

                    case CREATE_DATABASE_LINK : targetStmt.setString(1, "CREATE DATABASE LINK");
                    break;
                    case CREATE_VIEW : targetStmt.setString(1, "CREATE VIEW");
                    break;
                    default:  targetStmt.setString(1, "CREATE DATABASE LINK");
                    break;
                }


                OracleResultSet rs = (OracleResultSet) targetStmt.executeQuery();

                try {

                    while (rs.next()) {
                        resultCount = rs.getInt("priv_count");
                        // SESSION_PRIVS lists each privilege once, so a count of 1 means the
                        // privilege is granted and 0 means it is not.
                        if (resultCount == 1) {
                            ret = true;
                        }
                    }

                } finally {
                    if (rs != null) {
                        rs.close();
                    }
                }

            } finally {
                if (targetStmt != null) {
                    targetStmt.close();
                }
            }

        } catch (SQLException se) {
            String errorMsg = "Data Ingest: SQL Exception occurred in checkIfUserHasDatabasePrivilege, error is " + se.getLocalizedMessage();
            ADPDIRunTimeException adpdiRunTimeException =
                    new ADPDIRunTimeException(errorMsg, se, true);
            throw adpdiRunTimeException;
        }

        return ret;
    }

    /**
     * Copies the source table data to the specified target table, using the specified
     * target table column list, the specified source table column list and the optional
     * WHERE clause and WHERE clause parameter list. The source table must be accessed
     * using the specified Database Link.
     *
     * @param tableObj - SourceObject source
     * @param targetTableName - Name of the target table to copy data into
     * @param targetColumns - target column list
     * @param sourceSchemaName - name of the owning schema for the source table
     * @param sourceTableName - name of the source table to copy data from
     * @param sourceColumns - source column list
     * @param dblinkName - name of the database link to access the source table.
     * @param sourceFilterObj - SourceFilter object, contains source WHERE clause condition and
     *      WHERE clause parameter list.
     * @param whereClause - WHERE clause string used in the source query
     * @param cloudDBLink - CloudDatabaseLink object, used to append database link name to source object
     *                            where required.
     * @param createErrorLogTable - When true, bad data rows are logged into
     *                              the error log table.
     * @return - number of rows copied or inserted to the target table.
     * @throws ADPDIRunTimeException
     */
    public long copyDataUsingDBLink(SourceObject tableObj, String targetTableName,
                                    StringBuilder targetColumns, String sourceSchemaName,
                                    String sourceTableName,
                                    StringBuilder sourceColumns,
                                    String dblinkName,
                                    SourceFilter sourceFilterObj, String whereClause,
                                    CloudDatabaseLink cloudDBLink,
                                    boolean createErrorLogTable)
    throws ADPDIRunTimeException {
        // Builds and runs one INSERT…SELECT that pulls the whole filtered source through the link
        // into the target, commits it and returns the executeUpdate row count.
        long rowsCopied = 0;
        String qualifiedTableName = tableObj.getOwner() + "." + tableObj.getName();
        StringBuilder insertSQLQuery = new StringBuilder();
        boolean isWhereClause = sourceFilterObj.isFilterPresent();
        OraclePreparedStatement insertPreparedStmt;

        // The three names are enquoted before they enter the SQL text; the column lists are used
        // exactly as given.
        targetTableName = this.EnquoteName(this.conn, targetTableName);
        sourceSchemaName = this.EnquoteName(this.conn, sourceSchemaName);
        sourceTableName = this.EnquoteName(this.conn, sourceTableName);

        // With target SALES, columns A,B and source schema HR, the text so far is: insert into
        // "SALES" (A,B) select A,B from "HR".
        insertSQLQuery.append("insert into ").append(targetTableName).append(" (").
            append(targetColumns.toString()).append(") ").
            append("select ").append(sourceColumns.toString()).append(" from ").append(sourceSchemaName).append(".");

        // The link suffix is applied only to the table name, after the schema and dot already
        // appended.
        insertSQLQuery.append(cloudDBLink.appendDBLinkName(sourceTableName));

        // A trailing space follows in both branches so that an appended LOG ERRORS clause does not
        // run into the table name or the WHERE text.
        if (isWhereClause) {
            insertSQLQuery.append(" ").append(whereClause).append(" ");
        } else {
            insertSQLQuery.append(" ");
        }

        // The error table must already exist for LOG ERRORS to work;
        // recreateDataLoadingErrorLogTable creates it under the same derived name.
        if (createErrorLogTable) {

            // The substring removes the double quotes that EnquoteName wrapped around the target,
            // recovering the raw name before the prefix is added. For example, "SALES" becomes
            // SALES, and with prefix ERR_ the name is ERR_SALES.
            String errorTargetTableName = errorLogTablePrefix + targetTableName.substring(1, targetTableName.length()-1);
            final int maxByteLen = 128;
            Charset charset = Charset.forName("UTF-8");
            if (errorTargetTableName.getBytes(charset).length  > maxByteLen) {
                errorTargetTableName =
                getTruncatedMultiByteString(errorTargetTableName, maxByteLen);
            }
            errorTargetTableName = this.EnquoteName(this.conn, errorTargetTableName);
           
            // REJECT LIMIT UNLIMITED lets the insert finish no matter how many rows fail. Failed
            // rows go to the error table tagged with the given literal, which checkIfAnyDataErrors
            // later detects.
            insertSQLQuery.append(
            "LOG ERRORS INTO " + errorTargetTableName + " ('Data Ingest with a database link') REJECT LIMIT UNLIMITED");
        }

        try {

            insertPreparedStmt = (OraclePreparedStatement) conn.prepareStatement(insertSQLQuery.toString());

            try {

                // The full statement is logged before binding, so the logged text still shows
                // placeholders; each bound value is logged separately below.
                enQueue.logCopySourceMessage(qualifiedTableName, "adpdcu.ADPDCU_WT_INFO_EXECUTING_SQL_CMD_MSG",
                        new MessagesAndParameters.NameValuePair[] {
                    new MessagesAndParameters.NameValuePair("sql", insertSQLQuery.toString()) });

                enQueue.logCopySourceSql(qualifiedTableName, insertSQLQuery.toString());

                int argumentCount = sourceFilterObj.getArgumentCount();

                // Placeholders are numbered from 1 in the order of getArgumentValues, so the
                // filter's WHERE text and its argument array must list them in the same order.
                if (isWhereClause) {

                    Object[] argumentValues = sourceFilterObj.getArgumentValues();

                    for (int i = 0; i < argumentCount; i++) {

                        enQueue.logCopySourceMessage
                        (
                                qualifiedTableName,"adpdcu.ADPDCU_WT_INFO_WHERE_CLAUSE_PARM_VALUE_MSG",
                                new MessagesAndParameters.NameValuePair[] { new MessagesAndParameters.NameValuePair("whereClauseParmValue", argumentValues[i].toString()) });

                        // Only String, Integer, Long, java.sql.Date and Timestamp values are
                        // bound; a value of another type leaves its placeholder unbound.
                        if (argumentValues[i] instanceof String) {
                            insertPreparedStmt.setString(i + 1, (String) argumentValues[i]);
                        } else if (argumentValues[i] instanceof Integer) {
                            insertPreparedStmt.setInt(i + 1, (Integer) argumentValues[i]);
                        } else if (argumentValues[i] instanceof Long) {
                            insertPreparedStmt.setLong(i + 1, (Long) argumentValues[i]);
                        } else if (argumentValues[i] instanceof java.sql.Date) {
                            insertPreparedStmt.setDate(i + 1, (java.sql.Date) argumentValues[i]);
                        } else if (argumentValues[i] instanceof java.sql.Timestamp) {
                            insertPreparedStmt.setTimestamp(i + 1, (Timestamp) argumentValues[i]);
                        }
                    }
                }

                // The count is the number of rows the insert reported, which excludes rows
                // diverted to the error table.
                rowsCopied = insertPreparedStmt.executeUpdate();

                enQueue.logCopySourceMessage(qualifiedTableName, "adpdcu.ADPDCU_WT_INFO_EXECUTE_COMMIT_MSG",
                        new MessagesAndParameters.NameValuePair[] { });

                // The commit is issued only after a successful insert, so a failed insert is never
                // committed by this method.
                this.conn.commit();

                enQueue.logCopySourceSql(qualifiedTableName, "commit");

            } finally {
                if (insertPreparedStmt != null) {
                    insertPreparedStmt.close();
                }
            }

        } catch (SQLException se) {
            
                // The failure is logged to the queue with the source name before it is wrapped and
                // rethrown.
                enQueue.logCopySourceMessage(qualifiedTableName, "adpdcu.ADPDCU_WT_ERROR_COPYING_TABLE",
                        new MessagesAndParameters.NameValuePair[] {
                    new MessagesAndParameters.NameValuePair("sourceTableName",qualifiedTableName),
                    new MessagesAndParameters.NameValuePair(ERROR_MSG_NAME_STR,se.getLocalizedMessage()) });

            String errorMsg = "Data Ingest: SQL Exception occurred in copyDataUsingDBLink, error is " + se.getLocalizedMessage();
            ADPDIRunTimeException adpdiRunTimeException =
                    new ADPDIRunTimeException(errorMsg, se, true);
            throw adpdiRunTimeException;

        }

        // return the number of rows copied
        return rowsCopied;

    }

    /**
     * Merges the source table data to the specified target table, using the specified
     * target table column list, the specified source table column list and the optional
     * WHERE clause and WHERE clause parameter list. The source table must be accessed
     * using the specified Database Link.
     *
     * @param tableObj - SourceObject source
     * @param targetTableName - Name of the target table to merge data into
     * @param targetColumns - target column list
     * @param sourceSchemaName - name of the owning schema for the source table
     * @param sourceTableName - name of the source table to merge data from
     * @param sourceColumns - source column list
     * @param dblinkName - name of the database link to access the source table.
     * @param sourceFilterObj - SourceFilter object, contains source WHERE clause condition and
     *      WHERE clause parameter list.
     * @param whereClause - WHERE clause string used in the source query
     * @param cloudDBLink - CloudDatabaseLink object, used to append database link name to source object
     *                            where required.
     * @param onConditionString - Merge INTO table ON condition list
     * @param insertTargetColumnString - Insert columns list in the INSERT CLAUSE
     * @param sourceTableAliasName - Merge source table alias
     * @return - number of rows copied or merged to the target table.
     * @throws ADPDIRunTimeException
     */
    public long mergeDataUsingDBLink(SourceObject tableObj, String targetTableName,
                                    StringBuilder targetColumns, String sourceSchemaName,
                                    String sourceTableName,
                                    StringBuilder sourceColumns,
                                    String dblinkName,
                                    SourceFilter sourceFilterObj, String whereClause,
                                    CloudDatabaseLink cloudDBLink,
                                    boolean createErrorLogTable,
                                    String onConditionString,
                                    String updateConditionString,
                                    String insertTargetColumnString,
                                    String insertSourceColumnString,
                                    String sourceTableAliasName)
    throws ADPDIRunTimeException {
        // Same flow as copyDataUsingDBLink but issues a MERGE, so rows matching the ON condition
        // can be updated instead of inserted; it returns the number of rows merged.
        long rowsCopied = 0;
        String qualifiedTableName = tableObj.getOwner() + "." + tableObj.getName();
        StringBuilder mergeSQLQuery = new StringBuilder();
        boolean isWhereClause = sourceFilterObj.isFilterPresent();
        OraclePreparedStatement mergePreparedStmt;


        targetTableName = this.EnquoteName(this.conn, targetTableName);
        sourceSchemaName = this.EnquoteName(this.conn, sourceSchemaName);
        sourceTableName = this.EnquoteName(this.conn, sourceTableName);

        // The source is wrapped in an inline view so the optional WHERE filter applies before
        // matching. With source HR.ORDERS and alias S, this gives: merge into "T" using (Select *
        // from "HR"."ORDERS"…) S.
        mergeSQLQuery.append("merge into ").append(targetTableName).
            append(" using ").append("(Select * from ").append(sourceSchemaName).append(".").append(cloudDBLink.appendDBLinkName(sourceTableName));

            // The filter text goes inside the inline view's parentheses, and its placeholders are
            // bound below just as in the insert.
            if (isWhereClause) {
                mergeSQLQuery.append(" " + whereClause + ") ").
                    append(sourceTableAliasName);
            } else {
                mergeSQLQuery.append(") ").
                    append(sourceTableAliasName);
            }

            // The ON condition has to refer to the target name and the alias given as
            // sourceTableAliasName, since the inline view is known only by that alias.
            mergeSQLQuery.append(" on ").append("(" + onConditionString.toString() + ")");

            // An empty update list leaves out the WHEN MATCHED branch, so matched rows are left
            // alone and only new rows are inserted.
            if (!(updateConditionString.isEmpty())) {

                mergeSQLQuery.append(" when matched then update set ").
                    append(updateConditionString.toString());
            }

            // The insert target columns and the source value expressions must correspond
            // one-to-one and in the same order.
            mergeSQLQuery.append(" when not matched then insert ").
                append("( " + insertTargetColumnString.toString() + " )").
                append(" values ").append(" (" + insertSourceColumnString.toString() + " ) ");


        // Error table naming and the LOG ERRORS clause are the same as in copyDataUsingDBLink, so
        // both write to the table made by recreateDataLoadingErrorLogTable.
        if (createErrorLogTable) {

            String errorTargetTableName = errorLogTablePrefix + targetTableName.substring(1, targetTableName.length()-1);
            final int maxByteLen = 128;
            Charset charset = Charset.forName("UTF-8");
            if (errorTargetTableName.getBytes(charset).length  > maxByteLen) {
                errorTargetTableName =
                getTruncatedMultiByteString(errorTargetTableName, maxByteLen);
            }
            errorTargetTableName = this.EnquoteName(this.conn, errorTargetTableName);
           
            mergeSQLQuery.append(
            "LOG ERRORS INTO " + errorTargetTableName + " ('Data Ingest with a database link') REJECT LIMIT UNLIMITED");
        }

        try {

            mergePreparedStmt = (OraclePreparedStatement) conn.prepareStatement(mergeSQLQuery.toString());

            try {

                enQueue.logCopySourceMessage(qualifiedTableName, "adpdcu.ADPDCU_WT_INFO_EXECUTING_SQL_CMD_MSG",
                        new MessagesAndParameters.NameValuePair[] {
                    new MessagesAndParameters.NameValuePair("sql", mergeSQLQuery.toString()) });

                enQueue.logCopySourceSql(qualifiedTableName, mergeSQLQuery.toString());

                int argumentCount = sourceFilterObj.getArgumentCount();

                if (isWhereClause) {

                    Object[] argumentValues = sourceFilterObj.getArgumentValues();

                    for (int i = 0; i < argumentCount; i++) {

                        enQueue.logCopySourceMessage
                        (
                        qualifiedTableName,"adpdcu.ADPDCU_WT_INFO_WHERE_CLAUSE_PARM_VALUE_MSG",
                                new MessagesAndParameters.NameValuePair[] { new MessagesAndParameters.NameValuePair("whereClauseParmValue", argumentValues[i].toString()) });

                        if (argumentValues[i] instanceof String) {
                            mergePreparedStmt.setString(i + 1, (String) argumentValues[i]);
                        } else if (argumentValues[i] instanceof Integer) {
                            mergePreparedStmt.setInt(i + 1, (Integer) argumentValues[i]);
                        } else if (argumentValues[i] instanceof Long) {
                            mergePreparedStmt.setLong(i + 1, (Long) argumentValues[i]);
                        } else if (argumentValues[i] instanceof java.sql.Date) {
                            mergePreparedStmt.setDate(i + 1, (java.sql.Date) argumentValues[i]);
                        } else if (argumentValues[i] instanceof java.sql.Timestamp) {
                            mergePreparedStmt.setTimestamp(i + 1, (Timestamp) argumentValues[i]);
                        }
                    }
                }

                // The merge and the commit below run on the shared connection; a failure skips the
                // commit and is rethrown wrapped.
                rowsCopied = mergePreparedStmt.executeUpdate();

                enQueue.logCopySourceMessage(qualifiedTableName, "adpdcu.ADPDCU_WT_INFO_EXECUTE_COMMIT_MSG",
                        new MessagesAndParameters.NameValuePair[] { });

                this.conn.commit();

                enQueue.logCopySourceSql(qualifiedTableName, "commit");

            } finally {
                if (mergePreparedStmt != null) {
                    mergePreparedStmt.close();
                }
            }

        } catch (SQLException se) {

                enQueue.logCopySourceMessage(qualifiedTableName, "adpdcu.ADPDCU_WT_ERROR_COPYING_TABLE",
                        new MessagesAndParameters.NameValuePair[] {
                    new MessagesAndParameters.NameValuePair("sourceTableName",qualifiedTableName),
                    new MessagesAndParameters.NameValuePair(ERROR_MSG_NAME_STR,se.getLocalizedMessage()) });

            String errorMsg = "Data Ingest: SQL Exception occurred in mergeDataUsingDBLink, error is " + se.getLocalizedMessage();
            ADPDIRunTimeException adpdiRunTimeException =
                    new ADPDIRunTimeException(errorMsg, se, true);
            throw adpdiRunTimeException;
        }

        // return the number of rows copied
        return rowsCopied;
    }

    /**
     * Creates or replaces a local synonym, named after the target, that points at the source table
     * through the link. It returns true or throws, and never returns false.
     */
    public boolean createSynonymForRemoteTable(SourceObject tableObj,
            String databaseLinkName)
    throws ADPDIRunTimeException {
        boolean ret = false;
        String qualifiedTableName = tableObj.getOwner() + "." + tableObj.getName();

        String sourceOwner = tableObj.getOwner();
        String sourceTableName = tableObj.getName();
        String targetSynonymName = tableObj.getTargetObjectName();
        OraclePreparedStatement createSynonymStmt;

        sourceOwner = this.EnquoteName(this.conn, sourceOwner);
        sourceTableName = this.EnquoteName(this.conn, sourceTableName);
        targetSynonymName = this.EnquoteName(this.conn, targetSynonymName);

        StringBuilder synonymDDL = new StringBuilder();
        // Owner, table and synonym names are enquoted, but the link name is appended as given
        // after the @.
        synonymDDL.append("create or replace synonym ").append(targetSynonymName).
        append(" for ").append(sourceOwner).append(".").
        append(sourceTableName).append("@").append(databaseLinkName);


        try {

                createSynonymStmt = (OraclePreparedStatement) conn.prepareStatement(synonymDDL.toString());

                try {

                    enQueue.logCopySourceMessage(qualifiedTableName, "adpdcu.ADPDCU_WT_INFO_EXECUTING_SQL_CMD_MSG",
                            new MessagesAndParameters.NameValuePair[] {
                        new MessagesAndParameters.NameValuePair("sql", synonymDDL.toString()) });

                    enQueue.logCopySourceSql(qualifiedTableName, synonymDDL.toString());

                    // CREATE OR REPLACE overwrites an existing synonym of that name without error.
                    createSynonymStmt.executeUpdate();

                    ret = true;

                } finally {
                    if (createSynonymStmt != null) {
                        createSynonymStmt.close();
                    }
                }

        } catch (SQLException se) {
            enQueue.logCopySourceMessage(qualifiedTableName, "adpdcu.ADPDCU_WT_ERROR_CREATING_SYNONYM",
                    new MessagesAndParameters.NameValuePair[] {
                new MessagesAndParameters.NameValuePair("synonymName",qualifiedTableName),
                new MessagesAndParameters.NameValuePair(ERROR_MSG_NAME_STR,se.getLocalizedMessage()) });

            String errorMsg = "Data Ingest: SQL Exception occurred in createSynonymForRemoteTable, error is " + se.getLocalizedMessage();
            ADPDIRunTimeException adpdiRunTimeException =
                    new ADPDIRunTimeException(errorMsg, se, true);
            throw adpdiRunTimeException;
        }

        return ret;
    }

    /**
     * Creates the target table from the DDL already held in tableCopyDetails, but only if no table
     * of that name exists. It returns true when created and false when skipped.
     */
    public boolean createTable(TableDetails tableCopyDetails, SourceObject tableObj) throws ADPDIRunTimeException {
        boolean ret = false;
        String tableName = tableObj.getTargetObjectName();
        String createTargetTableDDL = tableCopyDetails.getCreateTableDDL();
        OraclePreparedStatement createTableStmt;
        String qualifiedTableName = tableObj.getOwner() + "." + tableObj.getName();


        // The enquoted name is used only in the warning message; the existence check and the DDL
        // do not use it.
        tableName = this.EnquoteName(this.conn, tableName);

        // The check binds the raw target name and looks only at tables, so a view or synonym of
        // the same name does not block the CREATE, which then fails inside the database.
        if (!checkIfTargetTableExists(tableObj, tableObj.getTargetObjectName(), "table_objects_only")) {

            try {

                // The DDL is run exactly as supplied; this method does not add the table name to
                // it.
                createTableStmt = (OraclePreparedStatement) conn.prepareStatement(createTargetTableDDL);

                try {

                    enQueue.logCopySourceMessage(qualifiedTableName, "adpdcu.ADPDCU_WT_INFO_CREATING_TARGET_TABLE_MSG",
                            new MessagesAndParameters.NameValuePair[] {
                        new MessagesAndParameters.NameValuePair("targetTableName",tableObj.getTargetObjectName()) });

                    enQueue.logCopySourceMessage(qualifiedTableName, "adpdcu.ADPDCU_WT_INFO_EXECUTING_SQL_CMD_MSG",
                            new MessagesAndParameters.NameValuePair[] {
                        new MessagesAndParameters.NameValuePair("sql", createTargetTableDDL) });

                    enQueue.logCopySourceSql(qualifiedTableName, createTargetTableDDL);

                    createTableStmt.executeUpdate();

                    enQueue.logCopySourceMessage(qualifiedTableName, "adpdcu.ADPDCU_WT_INFO_CREATED_TARGET_TABLE_MSG",
                            new MessagesAndParameters.NameValuePair[] {
                        new MessagesAndParameters.NameValuePair("targetTableName",tableObj.getTargetObjectName()) });

                    ret = true;

                } finally {
                    if (createTableStmt != null) {
                        createTableStmt.close();
                    }
                }

            } catch (SQLException se) {
                String errorMsg = se.getLocalizedMessage();
                enQueue.logCopySourceMessage(qualifiedTableName, "adpdcu.ADPDCU_WT_ERROR_CREATING_TARGET_TABLE1",
                        new MessagesAndParameters.NameValuePair[] {
                    new MessagesAndParameters.NameValuePair(TARGET_TABLE_NAME_STR, tableObj.getTargetObjectName()) });

                enQueue.logCopySourceMessage(qualifiedTableName, "adpdcu.ADPDCU_WT_ERROR_CREATING_TARGET_TABLE2",
                        new MessagesAndParameters.NameValuePair[] {
                    new MessagesAndParameters.NameValuePair(ERROR_MSG_NAME_STR, errorMsg) });

                String errorMsg2 = "Data Ingest: SQL Exception occurred in createTable, error is " + se.getLocalizedMessage();
                ADPDIRunTimeException adpdiRunTimeException =
                        new ADPDIRunTimeException(errorMsg2, se, true);
                throw adpdiRunTimeException;

            }
        } else {
            // An existing table is not treated as an error; the caller gets false and a warning is
            // queued.
            enQueue.logCopySourceMessage(qualifiedTableName, "adpdcu.ADPDCU_WT_WARN_TARGET_TABLE_ALREADY_EXISTS",
                    new MessagesAndParameters.NameValuePair[] {
                new MessagesAndParameters.NameValuePair(TARGET_TABLE_NAME_STR,tableName) });
        }

        return ret;

    }

    /**
     * Creates or replaces a local view, named after the target, that selects the given columns
     * from the source through the link, with an optional filter. It returns true or throws.
     */
    public boolean createViewForRemoteTable(SourceObject tableObj,
                                            StringBuilder sourceColumnNamesStrBuilder,
                                            String databaseLinkName, String whereClauseFilter)
    throws ADPDIRunTimeException {
        boolean ret = false;
        String qualifiedTableName = tableObj.getOwner() + "." + tableObj.getName();

        String sourceOwner = tableObj.getOwner();
        String sourceTableName = tableObj.getName();
        String targetViewName = tableObj.getTargetObjectName();
        OraclePreparedStatement createViewStmt;

        sourceOwner = this.EnquoteName(this.conn, sourceOwner);
        sourceTableName = this.EnquoteName(this.conn, sourceTableName);
        targetViewName = this.EnquoteName(this.conn, targetViewName);
        // Unlike the synonym method, the link name is enquoted here too, which fixes its case as
        // passed.
        databaseLinkName = this.EnquoteName(this.conn, databaseLinkName);

        StringBuilder viewDDL = new StringBuilder();
        viewDDL.append("create or replace view ").append(targetViewName).
        append(" as select ").append(sourceColumnNamesStrBuilder.toString()).
        append(" from ").append(sourceOwner).append(".").
        append(sourceTableName).append("@").append(databaseLinkName);

        // The filter is appended with no separating space, so it must start with one (for example
        // " where ID > 10"); null or blank filters are skipped.
        if (whereClauseFilter != null && whereClauseFilter.trim().length() > 0) {
            viewDDL.append(whereClauseFilter);
        }

        try {

                createViewStmt = (OraclePreparedStatement) conn.prepareStatement(viewDDL.toString());

                try {

                    enQueue.logCopySourceMessage(qualifiedTableName, "adpdcu.ADPDCU_WT_INFO_EXECUTING_SQL_CMD_MSG",
                            new MessagesAndParameters.NameValuePair[] {
                        new MessagesAndParameters.NameValuePair("sql", viewDDL.toString()) });

                    enQueue.logCopySourceSql(qualifiedTableName, viewDDL.toString());

                    createViewStmt.executeUpdate();

                    ret = true;

                } finally {
                    if (createViewStmt != null) {
                        createViewStmt.close();
                    }
                }
        } catch (SQLException se) {
            enQueue.logCopySourceMessage(qualifiedTableName, "adpdcu.ADPDCU_WT_ERROR_CREATING_VIEW",
                    new MessagesAndParameters.NameValuePair[] {
                new MessagesAndParameters.NameValuePair("viewName",qualifiedTableName),
                new MessagesAndParameters.NameValuePair(ERROR_MSG_NAME_STR,se.getLocalizedMessage()) });

            String errorMsg = "Data Ingest: SQL Exception occurred in createViewForRemoteTable, error is " + se.getLocalizedMessage();
            ADPDIRunTimeException adpdiRunTimeException =
                    new ADPDIRunTimeException(errorMsg, se, true);
            throw adpdiRunTimeException;
        }

        return ret;
    }

    /**
     * Drops the named table, optionally checking first that it exists. It returns true if a drop
     * ran and false when the check finds no table.
     */
    public boolean dropTable(SourceObject tableObj,
                             String tableName,
                             boolean needTargetTableExistsCheck) throws ADPDIRunTimeException {
        boolean ret = false;
        String qualifiedTableName = tableObj.getOwner() + "." + tableObj.getName();
        OraclePreparedStatement dropStmt;
        // The quoted form is needed only for the DROP text; the raw name is restored because the
        // existence check binds it and the log messages show it.
        String originalTableName = tableName;

        tableName = this.EnquoteName(this.conn, tableName);

        String dropSQL = "drop table " + tableName;
        tableName = originalTableName;

        try {

            // The statement is prepared before the existence check, so preparing happens even when
            // nothing is dropped.
            dropStmt = (OraclePreparedStatement) conn.prepareStatement(dropSQL);

            try {

                boolean targetTableExists = false;

                // Passing false skips the dictionary query; recreateDataLoadingErrorLogTable does
                // this because it has just checked existence itself.
                if (needTargetTableExistsCheck) {
                    targetTableExists = checkIfTargetTableExists(tableObj, tableName, TABLE_OBJECTS_ONLY);
                } else {
                    targetTableExists = true;
                }

                if (targetTableExists) {

                    enQueue.logCopySourceMessage(qualifiedTableName, "adpdcu.ADPDCU_WT_INFO_DROPPING_TARGET_TABLE_MSG",
                            new MessagesAndParameters.NameValuePair[] {
                        new MessagesAndParameters.NameValuePair(TABLE_NAME_STR,tableName) });

                    enQueue.logCopySourceMessage(qualifiedTableName,
                                                 "adpdcu.ADPDCU_WT_INFO_EXECUTING_DROP_TABLE_SQL_DDL_MSG",
                                                 new MessagesAndParameters.NameValuePair[] {
                                                                               new MessagesAndParameters.NameValuePair("dropSQL",
                                                                                                                       dropSQL) });


                    enQueue.logCopySourceSql(qualifiedTableName, dropSQL);

                    // A DROP commits implicitly in Oracle, so this cannot be rolled back by the
                    // caller.
                    dropStmt.executeUpdate();

                    ret = true;

                    enQueue.logCopySourceMessage(qualifiedTableName, "adpdcu.ADPDCU_WT_INFO_DROPPED_TARGET_TABLE_MSG",
                            new MessagesAndParameters.NameValuePair[] {
                        new MessagesAndParameters.NameValuePair(TABLE_NAME_STR,tableName) });

                }

            } finally {
                if (dropStmt != null) {
                    dropStmt.close();
                }
            }

        } catch (SQLException se) {
            String errorMsg = se.getLocalizedMessage();
            enQueue.logCopySourceMessage(qualifiedTableName, "adpdcu.ADPDCU_WT_ERROR_DROPPING_TARGET_TABLE1",
                    new MessagesAndParameters.NameValuePair[] {
                new MessagesAndParameters.NameValuePair(TABLE_NAME_STR,tableName) });

            enQueue.logCopySourceMessage(qualifiedTableName, "adpdcu.ADPDCU_WT_ERROR_DROPPING_TARGET_TABLE2",
                    new MessagesAndParameters.NameValuePair[] {
                new MessagesAndParameters.NameValuePair(ERROR_MSG_NAME_STR, errorMsg) });

            String errorMsg2 = "Data Ingest: SQL Exception occurred in dropTable, error is " + se.getLocalizedMessage();
            ADPDIRunTimeException adpdiRunTimeException =
                    new ADPDIRunTimeException(errorMsg2, se, true);
            throw adpdiRunTimeException;
        }
        return ret;

    }

    /**
     * Returns the session's current schema, which is where unqualified names in this class's DDL
     * land and where the error log table is created; it can differ from the login user after ALTER
     * SESSION SET CURRENT_SCHEMA.
     */
    public String getCurrentTargetSchema() throws ADPDIRunTimeException {
        String currentSchema = "";

        String sql =
        "select sys_context('userenv','current_schema') current_schema from SYS.DUAL";
        OraclePreparedStatement stmt;

        try {

            stmt = (OraclePreparedStatement)
                conn.prepareStatement(sql);

            try {


                OracleResultSet rs = (OracleResultSet) stmt.executeQuery();

                try {
                    // DUAL has one row, so a single value is read; the empty-string default would
                    // remain only if no row came back.
                    while (rs.next()) {
                        currentSchema = rs.getString("current_schema");
                    }

                } finally {
                    if (rs != null) {
                        rs.close();
                    }
                }

            } finally {
                if (stmt != null) {
                    stmt.close();
                }
            }

        } catch (SQLException se) {
            String errorMsg = "Data Ingest: SQL Exception occurred in getCurrentTargetSchema, error is " + se.getLocalizedMessage();
            ADPDIRunTimeException adpdiRunTimeException =
                    new ADPDIRunTimeException(errorMsg, se, true);
            throw adpdiRunTimeException;
        }

        return currentSchema;

    }

    /**
     * Collects character-set and length settings of the source side into one map through the
     * instance's cloudDBLink. Four queries run in sequence, and a failure in any of them discards
     * the map and throws.
     */
    public Map<String, String> getNLSParameterValues(SourceObject tableObj) throws ADPDIRunTimeException {
        Map<String, String> nlsParameterMap = new HashMap<String, String>();
        String qualifiedTableName = tableObj.getOwner() + "." + tableObj.getName();
        // All session NLS parameters are loaded by name. The ORDER BY does not affect the result,
        // because a HashMap keeps no order.
        String sql =
        "select * from " + this.cloudDBLink.appendDBLinkName("SYS.NLS_SESSION_PARAMETERS") + " order by PARAMETER";
        OraclePreparedStatement nlsStmt;

        try {

            nlsStmt = (OraclePreparedStatement)
                conn.prepareStatement(sql);

            try {


                OracleResultSet rs = (OracleResultSet) nlsStmt.executeQuery();

                try {
                    while (rs.next()) {
                        String parameter = rs.getString("parameter");
                        String value = rs.getString("value");
                        // Keys are the PARAMETER values exactly as returned, such as
                        // NLS_DATE_FORMAT, and callers look them up by those names.
                        nlsParameterMap.put(parameter, value);
                    }

                } finally {
                    if (rs != null) {
                        rs.close();
                    }
                }

            } finally {
                if (nlsStmt != null) {
                    nlsStmt.close();
                }
            }

            // The database-level character sets are added next; a key that also came from the
            // session view would be overwritten here.
            sql = "select PARAMETER, VALUE " +
            " from " + this.cloudDBLink.appendDBLinkName("SYS.NLS_DATABASE_PARAMETERS") +
            " where PARAMETER in  ('NLS_CHARACTERSET', 'NLS_NCHAR_CHARACTERSET')";

            // The variable is reused for each query only after the previous statement was closed
            // in its finally block.
            nlsStmt = (OraclePreparedStatement)
                conn.prepareStatement(sql);

            try {


                OracleResultSet rs = (OracleResultSet) nlsStmt.executeQuery();

                try {
                    while (rs.next()) {
                        String parameter = rs.getString("PARAMETER");
                        String value = rs.getString("VALUE");
                        // An empty national character set is reported as AL16UTF16, so callers
                        // always get a value for that key when the row is present.
                        if ((value == null || value.length() == 0)
                            && parameter.equalsIgnoreCase("NLS_NCHAR_CHARACTERSET")) {
                            value = "AL16UTF16";
                        }

                        nlsParameterMap.put(parameter, value);
                    }

                } finally {
                    if (rs != null) {
                        rs.close();
                    }
                }

            } finally {
                if (nlsStmt != null) {
                    nlsStmt.close();
                }
            }

            // The compatibility level is stored under a synthetic key,
            // DATABASE_COMPATIBLE_LEVEL_VALUE, which the database's own NLS parameter names do not
            // use.
            sql = "select VALUE " +
            " from " + this.cloudDBLink.appendDBLinkName("SYS.DATABASE_COMPATIBLE_LEVEL");


            nlsStmt = (OraclePreparedStatement)
                conn.prepareStatement(sql);

            try {


                OracleResultSet rs = (OracleResultSet) nlsStmt.executeQuery();

                try {
                    while (rs.next()) {
                        String value = rs.getString("VALUE");
                        nlsParameterMap.put("DATABASE_COMPATIBLE_LEVEL_VALUE", value);

                    }

                } finally {
                    if (rs != null) {
                        rs.close();
                    }
                }

            } finally {
                if (nlsStmt != null) {
                    nlsStmt.close();
                }
            }

             // MAX_STRING_SIZE governs the largest VARCHAR2 length the database allows.
             sql = "select PROPERTY_VALUE from" +
            " " + this.cloudDBLink.appendDBLinkName("SYS.DATABASE_PROPERTIES") +
            " where PROPERTY_NAME COLLATE BINARY = 'MAX_STRING_SIZE' COLLATE BINARY";

            nlsStmt = (OraclePreparedStatement)
                conn.prepareStatement(sql);

            try {


                OracleResultSet rs = (OracleResultSet) nlsStmt.executeQuery();

                try {
                    boolean found = false;
                    while (rs.next()) {
                        String value = rs.getString("PROPERTY_VALUE");
                        nlsParameterMap.put("MAX_STRING_SIZE", value);
                        found = true;
                    }
                    // When the property row is absent, STANDARD is assumed so the key is always
                    // present in the map.
                    if (!found) {
                        nlsParameterMap.put("MAX_STRING_SIZE", "STANDARD");
                    }
                } finally {
                    if (rs != null) {
                        rs.close();
                    }
                }

            } finally {
                if (nlsStmt != null) {
                    nlsStmt.close();
                }
            }

        } catch (SQLException se) {
            String errorMsg = se.getLocalizedMessage();
            // As in checkIfTargetTableExists, queue logging is skipped when no EnQueue was
            // supplied; the exception is still thrown.
            if (enQueue != null) {
                enQueue.logCopySourceMessage(qualifiedTableName, "adpdcu.ADPDCU_WT_ERROR_GETTING_NLS_VALUES1",
                        new MessagesAndParameters.NameValuePair[] {
                });

                enQueue.logCopySourceMessage(qualifiedTableName, "adpdcu.ADPDCU_WT_ERROR_GETTING_NLS_VALUES2",
                        new MessagesAndParameters.NameValuePair[] {
                    new MessagesAndParameters.NameValuePair(ERROR_MSG_NAME_STR, errorMsg) });
            }

            String errorMsg2 = "Data Ingest: SQL Exception occurred in getNLSParameterValues, error is " + se.getLocalizedMessage();
            ADPDIRunTimeException adpdiRunTimeException =
                    new ADPDIRunTimeException(errorMsg2, se, true);
            throw adpdiRunTimeException;
        }

        return nlsParameterMap;

    }


    /**
     * Looks up which remote user a link connects as. Its result lets getSourceTableByteSize choose
     * between USER_ and ALL_ dictionary views on the far side.
     */
    public String getRemoteSchema(String cloudDatabaseLinkName) throws ADPDIRunTimeException {
        String remoteSchema = "";

        // Which query is built depends on whether this database's USER_DB_LINKS exposes a
        // CREDENTIAL_NAME column.
        boolean dbCredentialNameAvailable = isDBCredentialNameForDBLinkAvailable();
        StringBuilder sqlBuilder = new StringBuilder();

        // For credential-based links, the remote username is taken from the credential the link
        // references, joined by credential name.
        if (dbCredentialNameAvailable) {
            sqlBuilder.
            append("select /*+ opt_param('container_data', 'CURRENT_DICTIONARY') */ ").
            append(" a.username remote_username ").
            append(" from SYS.USER_CREDENTIALS a, SYS.USER_DB_LINKS b ").
            append(" where b.db_link COLLATE BINARY = ? COLLATE BINARY ").
            append(" and a.credential_name COLLATE BINARY = b.credential_name COLLATE BINARY");

        } else {
            // Without that column, the username is read straight from the link definition.
            sqlBuilder.
            append("select /*+ opt_param('container_data', 'CURRENT_DICTIONARY') */ ").
            append(" a.username remote_username ").
            append(" from SYS.USER_DB_LINKS a ").
            append(" where a.db_link COLLATE BINARY = ? COLLATE BINARY");

        }

        OraclePreparedStatement stmt;

        try {

            stmt = (OraclePreparedStatement)
                conn.prepareStatement(sqlBuilder.toString());

            try {

                // The link name is bound raw and compared binary, so it must match the stored
                // name's case; getSourceTableByteSize passes it before enquoting for this reason.
                stmt.setString(1, cloudDatabaseLinkName);

                OracleResultSet rs = (OracleResultSet)
                stmt.executeQuery();

                try {
                    while (rs.next()) {
                        // An empty string is returned when no link matches; if several rows match,
                        // the last one read wins.
                        remoteSchema = rs.getString("remote_username");
                    }

                } finally {
                    if (rs != null) {
                        rs.close();
                    }
                }

            } finally {
                if (stmt != null) {
                    stmt.close();
                }
            }

        } catch (SQLException se) {
            String errorMsg = "Data Ingest: SQL Exception occurred in getRemoteSchema, error is " + se.getLocalizedMessage();
            ADPDIRunTimeException adpdiRunTimeException =
                    new ADPDIRunTimeException(errorMsg, se, true);
            throw adpdiRunTimeException;
        }

        return remoteSchema;
    }

    /**
     * Probes the local data dictionary for a CREDENTIAL_NAME column in SYS.USER_DB_LINKS, so
     * getRemoteSchema can pick a query this database supports.
     */
    public boolean isDBCredentialNameForDBLinkAvailable() throws ADPDIRunTimeException {
        boolean ret = false;

        StringBuilder sqlBuilder = new StringBuilder();
        // The single COUNT(*) row gives 1 when the column exists and 0 otherwise.
        sqlBuilder.
        append("select /*+ opt_param('container_data', 'CURRENT_DICTIONARY') */").
        append(" count(*) credential_column_count ").
        append("from SYS.ALL_TAB_COLS ").
        append(" where owner COLLATE BINARY = 'SYS' and table_name COLLATE BINARY = 'USER_DB_LINKS'").
        append(" and column_name COLLATE BINARY = 'CREDENTIAL_NAME'");

        OraclePreparedStatement stmt;
        int column_count;

        try {

            stmt = (OraclePreparedStatement)
                conn.prepareStatement(sqlBuilder.toString());

            try {

                OracleResultSet rs = (OracleResultSet)
                stmt.executeQuery();

                try {
                    while (rs.next()) {
                        column_count = rs.getInt("credential_column_count");
                        if (column_count > 0) {
                            ret = true;
                        }
                    }

                } finally {
                    if (rs != null) {
                        rs.close();
                    }
                }

            } finally {
                if (stmt != null) {
                    stmt.close();
                }
            }

        } catch (SQLException se) {
            String errorMsg = "Data Ingest: SQL Exception occurred in isDBCredentialForDBLinkAvailable, error is " + se.getLocalizedMessage();
            ADPDIRunTimeException adpdiRunTimeException =
                    new ADPDIRunTimeException(errorMsg, se, true);
            throw adpdiRunTimeException;
        }

        return ret;
    }

    /**
     *  Gets the table size in bytes, for a given source table object, which is either partitioned or non-partitioned.
     * @param tableObj
     * @return tableByteSize
     * @throws ADPDIRunTimeException
     */
    public Long getSourceTableByteSize(SourceObject tableObj) throws ADPDIRunTimeException {
        // Estimates how many bytes the source table occupies on the far side of the object's link.
        // The result is 0 when no size row is found.
        Long tableByteSize = 0L;
        boolean isPartitioned = false;

        String owner = tableObj.getOwner();
        String tableName = tableObj.getName();
        String databaseLinkName = tableObj.getDblink();

        // The raw link name is used for this local dictionary lookup, before it is enquoted below
        // for use in SQL text.
        String remoteUserName = getRemoteSchema(databaseLinkName);

        databaseLinkName = this.EnquoteName(this.conn, databaseLinkName);

        // A fresh link wrapper is built from the quoted link name; the instance's cloudDBLink is
        // not used here.
        CloudDatabaseLink cloudDatabaseLink = new CloudDatabaseLink(databaseLinkName);

        StringBuilder sqlBuilder = new StringBuilder();


        // When the source owner is not the link's remote user, only ALL_TABLES statistics are
        // visible, so the size is NUM_ROWS times AVG_ROW_LEN. For example, 1,000 rows of average
        // length 120 give 120,000 bytes.
        if (!(owner.equals(remoteUserName))) {
            sqlBuilder.
            append("SELECT (NUM_ROWS * AVG_ROW_LEN) BYTES FROM ").
            append(cloudDatabaseLink.appendDBLinkName("SYS.ALL_TABLES")).
            append(" WHERE OWNER COLLATE BINARY = ? COLLATE BINARY AND ").
            append(" TABLE_NAME COLLATE BINARY = ? COLLATE BINARY");
        } else {
            // When the owner is the link user, the real allocated size is read from that user's
            // own table segments.
            sqlBuilder.
            append("SELECT /*+ opt_param('container_data', 'CURRENT_DICTIONARY') */ BYTES FROM ").
            append(cloudDatabaseLink.appendDBLinkName("SYS.USER_SEGMENTS")).
            append(" WHERE SEGMENT_TYPE COLLATE BINARY = 'TABLE' COLLATE BINARY AND ").
            append(" SEGMENT_NAME COLLATE BINARY = ? COLLATE BINARY");
        }


        OraclePreparedStatement tableSizeStmt;

        try {

            tableSizeStmt = (OraclePreparedStatement)
                conn.prepareStatement(sqlBuilder.toString());

            try {

                // Partitioned tables bypass the prepared query, which was built for a single table
                // segment, and use the summed segment size instead.
                isPartitioned = isSourceTablePartitioned(tableObj);

                if (isPartitioned) {
                    /**
                     * For partitioned tables, we get the sum of the table and
                    * table partitions segment sizes instead of the table metadata.
                    */
                        tableByteSize = getPartitionedTableSizeInBytes(tableObj);

                } else if (!(owner.equals(remoteUserName))) {

                    tableSizeStmt.setString(1, owner);
                    tableSizeStmt.setString(2, tableName);

                    OracleResultSet rs = (OracleResultSet)
                    tableSizeStmt.executeQuery();

                    try {
                        while (rs.next()) {
                            // With no gathered statistics, the product is SQL NULL and getLong
                            // returns 0, so unanalysed tables report a size of 0.
                            tableByteSize = (Long) rs.getLong(1);
                        }

                    } finally {
                        if (rs != null) {
                            rs.close();
                        }
                    }
                } else {
                    // The owner-is-link-user branch binds only the table name, since USER_SEGMENTS
                    // is already limited to that user.
                    tableSizeStmt.setString(1, tableName);

                    OracleResultSet rs = (OracleResultSet)
                    tableSizeStmt.executeQuery();

                    try {
                        while (rs.next()) {
                            tableByteSize = (Long) rs.getLong(1);
                        }

                    } finally {
                        if (rs != null) {
                            rs.close();
                        }
                    }
                }


            } finally {
                if (tableSizeStmt != null) {
                    tableSizeStmt.close();
                }
            }

        } catch (SQLException se) {
            String errorMsg = "Data Ingest: SQL Exception occurred in getSourceTableByteSize, error is " + se.getLocalizedMessage();
            // A SQL failure is rethrown only for non-partitioned tables; for partitioned ones it
            // is suppressed, and the size read so far is returned.
            if (!isPartitioned) {
                ADPDIRunTimeException adpdiRunTimeException =
                        new ADPDIRunTimeException(errorMsg, se, true);
                throw adpdiRunTimeException;
            }

        }

        return tableByteSize;

    }

    /**
     * Drops any existing error log table for the target and creates a fresh, empty one with
     * DBMS_ERRLOG. It must run before a copy or merge that uses LOG ERRORS, so that
     * checkIfAnyDataErrors sees only rows rejected by that load.
     */
    public void recreateDataLoadingErrorLogTable(SourceObject tableObj, Boolean isSkipUnsupportedColumns) throws ADPDIRunTimeException {

        String tableName = tableObj.getTargetObjectName();
        String qualifiedTableName = tableObj.getOwner() + "." + tableObj.getName();
        // The flag is turned into a SQL boolean literal that goes into the call text, because it
        // is not bound as a parameter.
        String skipUnsupportedColumns = isSkipUnsupportedColumns ? "TRUE" : "FALSE";
        // Same name derivation and 128-byte cut as checkIfAnyDataErrors and the LOG ERRORS clause,
        // so all three agree on the table.
        String errTableName = errorLogTablePrefix + tableName;
        final int maxByteLen = 128;
        Charset charset = Charset.forName("UTF-8");
        if (errTableName.getBytes(charset).length  > maxByteLen) {
            errTableName =
            getTruncatedMultiByteString(errTableName, maxByteLen);
        }
        
        StringBuilder create_errlog_table = new StringBuilder();
        OracleCallableStatement createErrLogStmt;
        StringBuilder plsqlCreateErrorLogTableCallBuilder= new StringBuilder();
        boolean exists = checkIfTargetTableExists(tableObj, errTableName, "table_objects_only");

        if (exists) {
            try {
                // Existence was just checked, so dropTable is told to skip its own check; a drop
                // failure is rewrapped with a short message.
                dropTable(tableObj, errTableName, false);

            } catch (ADPDIRunTimeException e) {
                throw new ADPDIRunTimeException("Error dropping table", e);
            }
        }

        // The schema is resolved before the call because DBMS_ERRLOG takes the error table's owner
        // as a separate argument.
        String currentSchema = this.getCurrentTargetSchema();


        // The positional arguments are DML table name, error table name, error table owner,
        // tablespace (null, leaving the default), and the skip-unsupported flag.
        create_errlog_table.
            append("{call SYS.DBMS_ERRLOG.CREATE_ERROR_LOG(").
            append("?, ?, ?, null, ").append(skipUnsupportedColumns).
            append(")}");

            try {

                createErrLogStmt = (OracleCallableStatement) conn.prepareCall(create_errlog_table.toString());

                try {
                    // The names are enquoted only at this point, after the drop and existence
                    // steps that needed them raw, and are bound in quoted form.
                    errTableName = this.EnquoteName(this.conn, errTableName);
                    tableName = this.EnquoteName(this.conn, tableName);

                    createErrLogStmt.setString(1, tableName);
                    createErrLogStmt.setString(2, errTableName);
                    createErrLogStmt.setString(3, currentSchema);

                    createErrLogStmt.execute();

                    // This anonymous block mirrors the bound call with its values inlined, only
                    // for the replay log; the call that actually ran is the prepared one above.
                    plsqlCreateErrorLogTableCallBuilder.
                    append("begin SYS.DBMS_ERRLOG.CREATE_ERROR_LOG('").
                    append(tableName).append("', '").
                    append(errTableName).append("', '").
                    append(currentSchema).append("', ").
                    append("null, ").
                    append(skipUnsupportedColumns).
                    append("); end;");

                    enQueue.logCopySourceSql(qualifiedTableName, plsqlCreateErrorLogTableCallBuilder.
                    toString());

                    // The lone slash follows the PL/SQL block so the logged script can be run
                    // as-is by tools that need a terminator after PL/SQL.
                    enQueue.logCopySourceSql(qualifiedTableName, "/");

                } finally {
                    if (createErrLogStmt != null) {
                        createErrLogStmt.close();
                    }
                }

            } catch (SQLException se) {
                String errorMsg = "Data Ingest: SQL Exception occurred in recreateDataLoadingErrorLogTable, error is " + se.getLocalizedMessage();
                ADPDIRunTimeException adpdiRunTimeException =
                        new ADPDIRunTimeException(errorMsg, se, true);
                throw adpdiRunTimeException;
            }

    }

    /**
     * Empties the target table if it exists. It returns true when truncated, and false with a
     * warning when no such table exists.
     */
    public boolean truncateTable(SourceObject tableObj) throws ADPDIRunTimeException {
        boolean ret = false;
        String targetTableName = tableObj.getTargetObjectName();
        String qualifiedTableName = tableObj.getOwner() + "." + tableObj.getName();
        OraclePreparedStatement truncateStmt;
        // The quoted name is needed only for the TRUNCATE text; the raw name is restored
        // afterwards for the existence check.
        targetTableName = this.EnquoteName(this.conn, targetTableName);

        String truncateSQL = "truncate table " + targetTableName;

        try {

            truncateStmt = (OraclePreparedStatement) conn.prepareStatement(truncateSQL);

            try {

                targetTableName = tableObj.getTargetObjectName();
                // Only a real table counts, so a view or synonym with the target name yields the
                // not-found warning instead of an attempted truncate.
                if (checkIfTargetTableExists(tableObj, targetTableName, TABLE_OBJECTS_ONLY)) {
                    enQueue.logCopySourceMessage(qualifiedTableName, "adpdcu.ADPDCU_WT_INFO_TRUNCATING_TARGET_TABLE_MSG",
                            new MessagesAndParameters.NameValuePair[] {
                        new MessagesAndParameters.NameValuePair(TARGET_TABLE_NAME_STR,tableObj.getTargetObjectName()) });

                    enQueue.logCopySourceMessage
                    (qualifiedTableName, "adpdcu.ADPDCU_WT_INFO_EXECUTING_TRUNCATE_TABLE_SQL_DDL_MSG",
                            new MessagesAndParameters.NameValuePair[] {
                        new MessagesAndParameters.NameValuePair("truncateSQL",truncateSQL) });

                    enQueue.logCopySourceSql(qualifiedTableName, truncateSQL);

                    // TRUNCATE commits implicitly in Oracle and removes all rows, so it cannot be
                    // undone by a rollback on this connection.
                    truncateStmt.executeUpdate();

                    ret = true;

                    enQueue.logCopySourceMessage(qualifiedTableName, "adpdcu.ADPDCU_WT_INFO_TRUNCATED_TABLE_MSG",
                            new MessagesAndParameters.NameValuePair[] {
                        new MessagesAndParameters.NameValuePair(TARGET_TABLE_NAME_STR, tableObj.getTargetObjectName()) });
                } else {
                    enQueue.logCopySourceMessage
                    (qualifiedTableName, "adpdcu.ADPDCU_WT_WARN_TRUNCATE_TARGET_TABLE_NOT_FOUND",
                            new MessagesAndParameters.NameValuePair[] {
                        new MessagesAndParameters.NameValuePair(TARGET_TABLE_NAME_STR, tableObj.getTargetObjectName()),
                        new MessagesAndParameters.NameValuePair(TARGET_TABLE_NAME_STR,tableObj.getTargetObjectName()) });
                }
            } finally {
                if (truncateStmt != null) {
                    truncateStmt.close();
                }
            }

        } catch (SQLException se) {
            String errorMsg = se.getLocalizedMessage();
            enQueue.logCopySourceMessage(qualifiedTableName, "adpdcu.ADPDCU_WT_ERROR_TRUNCATING_TARGET_TABLE1",
                    new MessagesAndParameters.NameValuePair[] {
                new MessagesAndParameters.NameValuePair(TARGET_TABLE_NAME_STR,tableObj.getTargetObjectName()) });

            enQueue.logCopySourceMessage(qualifiedTableName, "adpdcu.ADPDCU_WT_ERROR_TRUNCATING_TARGET_TABLE2",
                    new MessagesAndParameters.NameValuePair[] {
                new MessagesAndParameters.NameValuePair(ERROR_MSG_NAME_STR, errorMsg) });


            String errorMsg2 = "Data Ingest: SQL Exception occurred in truncateTable, error is " + se.getLocalizedMessage();
            ADPDIRunTimeException adpdiRunTimeException =
                    new ADPDIRunTimeException(errorMsg2, se, true);
            throw adpdiRunTimeException;

        }
        return ret;

    }

    /**
     * Formats a long value into a string, containing group separators,
     * using the database method TO_CHAR.
     *
     * @param value The long value to format
     * @return - formatted string with group separators
     */
    public String formatNumber(long value) {

        // Asks the database to format the number so group separators follow the session's NLS
        // settings; for example, 1234567 becomes 1,234,567 when the separator is a comma.
        String formattedValue = "";
        // FM strips TO_CHAR's padding and blank sign position, and each G inserts the session's
        // group separator; the mask holds up to 15 digits.
        String sql = "SELECT TO_CHAR(?,'FM999G999G999G999G999') value FROM SYS.DUAL";

        OraclePreparedStatement formattedValueStmt;

            try {

                formattedValueStmt = (OraclePreparedStatement) conn.prepareStatement(sql);

                try {

                    formattedValueStmt.setLong(1, value);


                    OracleResultSet rs = (OracleResultSet)  formattedValueStmt.executeQuery();

                    try {
                        while (rs.next()) {
                            formattedValue = (String) rs.getString(1);
                        }

                    } finally {
                        if (rs != null) {
                            rs.close();
                        }
                    }

                } finally {
                    if (formattedValueStmt != null) {
                        formattedValueStmt.close();
                    }
                }

            } catch (SQLException se) {

                // Any SQL failure falls back to plain digits with no separators, so this method
                // never throws for database errors.
                formattedValue = Long.toString(value);

            }


        return formattedValue;
    }

    /**
     * Reports whether the named table in the current schema already has a primary key constraint
     * with exactly this name. Callers can use it to tell whether a constraint name is taken before
     * using it.
     */
    public boolean isPrimaryConstraintNameUsed(String tableName, String primaryConstraintName) {
        boolean ret = false;
        int count = 0;
        String sql = "SELECT /*+ opt_param('container_data', 'CURRENT_DICTIONARY') */  COUNT(*) "
                   + "FROM SYS.USER_CONSTRAINTS "
                   + " WHERE CONSTRAINT_TYPE = 'P' AND TABLE_NAME = ? AND CONSTRAINT_NAME = ?";

        OraclePreparedStatement primaryConstraintStmt;

        try {

            primaryConstraintStmt = (OraclePreparedStatement)
                conn.prepareStatement(sql);

            try {

                // Both names are bound and compared as given, so they must match the dictionary's
                // stored case.
                primaryConstraintStmt.setString(1, tableName);
                primaryConstraintStmt.setString(2, primaryConstraintName);

                OracleResultSet rs = (OracleResultSet) primaryConstraintStmt.executeQuery();

                try {
                    while (rs.next()) {
                        count = rs.getInt(1);

                        if (count == 0) {
                            ret = false;
                        } else {
                            ret = true;
                        }
                    }
                } finally {
                    if (rs != null) {
                        rs.close();
                    }
                }
            } finally {
                if (primaryConstraintStmt != null) {
                    primaryConstraintStmt.close();
                }
            }

        } catch (SQLException se) {
            
        }

        // A SQL failure is caught silently, and the method then returns false.
        return ret;

    }

    /**
     * Local utility method; sums the segment sizes of the table and the related
     * partitions to get the table size in bytes. Returns 0 when the source owner
     * is not the remote user of the database link.
     *
     * @param tableObj
     * @return Long - byte size of partitioned table and its partitions
     * @throws ADPDIRunTimeException
     */
    private Long getPartitionedTableSizeInBytes(SourceObject tableObj) throws ADPDIRunTimeException {

        // Sums every segment with the table's name in the link user's schema, which covers the
        // table segment and all its partition segments.
        Long tableByteSize = 0L;
        String sql;
        String owner = tableObj.getOwner();
        String tableName = tableObj.getName();
        String databaseLinkName = tableObj.getDblink();
        // The size is read only when the source owner is the link's remote user, since
        // USER_SEGMENTS shows only that user's objects; otherwise 0 is returned without any query.
        String remoteUserName = getRemoteSchema(databaseLinkName);
        OraclePreparedStatement partitionedTableSizeStmt;

        if (owner.equals(remoteUserName)) {

            // As in getSourceTableByteSize, the raw name served the lookup above and the quoted
            // name builds the @link suffix.
            databaseLinkName = this.EnquoteName(this.conn, databaseLinkName);
            CloudDatabaseLink cloudDatabaseLink = new CloudDatabaseLink(databaseLinkName);

            // SUM over no rows yields NULL, which getLong turns into 0.
            sql = "select /*+ opt_param('container_data', 'CURRENT_DICTIONARY') */ sum(BYTES) " +
                  "from " + cloudDatabaseLink.appendDBLinkName("SYS.USER_SEGMENTS") +
                  " where SEGMENT_NAME COLLATE BINARY = ? COLLATE BINARY";

                try {

                    partitionedTableSizeStmt = (OraclePreparedStatement)
                        conn.prepareStatement(sql);

                    try {

                        partitionedTableSizeStmt.setString(1, tableName);

                        OracleResultSet rs = (OracleResultSet) partitionedTableSizeStmt.executeQuery();

                        try {
                            while (rs.next()) {
                                tableByteSize = (Long) rs.getLong(1);
                            }
                        } finally {
                            if (rs != null) {
                                rs.close();
                            }
                        }

                    } finally {
                        if (partitionedTableSizeStmt != null) {
                            partitionedTableSizeStmt.close();
                        }
                    }

                } catch (SQLException se) {
                    String errorMsg = "Data Ingest: SQL Exception occurred in getPartitionedTableSizeInBytes, error is " + se.getLocalizedMessage();
                    ADPDIRunTimeException adpdiRunTimeException =
                            new ADPDIRunTimeException(errorMsg, se, true);
                    throw adpdiRunTimeException;
                }
        }

        return tableByteSize;
    }
    /**
     * Local utility method, checks if the specified source table is partitioned.
     *
     * @param tableObj
     * @throws ADPDIRunTimeException
     */
    private boolean isSourceTablePartitioned(SourceObject tableObj) throws ADPDIRunTimeException {

        // Reads the PARTITIONED flag of the source table from ALL_TABLES across the link;
        // getSourceTableByteSize uses it to choose its size strategy.
        boolean result = false;
        String partitioned = "";
        String owner = tableObj.getOwner();
        String tableName = tableObj.getName();
        String databaseLinkName = tableObj.getDblink();
        String sql;
        OraclePreparedStatement tablePartitionedStmt;

        // The link is enquoted for the SQL text; owner and table are bound raw with binary
        // comparison.
        databaseLinkName = this.EnquoteName(this.conn, databaseLinkName);
        CloudDatabaseLink cloudDatabaseLink = new CloudDatabaseLink(databaseLinkName);

        sql = "select PARTITIONED " +
              "from " + cloudDatabaseLink.appendDBLinkName("SYS.ALL_TABLES")   +
              " where OWNER COLLATE BINARY = ? COLLATE BINARY and TABLE_NAME COLLATE BINARY = ? COLLATE BINARY";

        try {

            tablePartitionedStmt = (OraclePreparedStatement) conn.prepareStatement(sql);

            try {

                tablePartitionedStmt.setString(1, owner);
                tablePartitionedStmt.setString(2, tableName);
                OracleResultSet rs = (OracleResultSet) tablePartitionedStmt.executeQuery();

                try {
                    while (rs.next()) {
                        // If no row matches, the flag stays an empty string and the table is
                        // treated as not partitioned.
                        partitioned = rs.getString(1);
                    }
                    // The comparison ignores case, so only a value of YES counts as partitioned.
                    if (partitioned.toUpperCase().equals("YES")) {
                        result = true;
                    }
                } finally {
                    if (rs != null) {
                        rs.close();
                    }
                }

            } finally {
                if (tablePartitionedStmt != null) {
                    tablePartitionedStmt.close();
                }
            }

        } catch (SQLException se) {
            String errorMsg = "Data Ingest: SQL Exception occurred in isSourceTablePartitioned, error is " + se.getLocalizedMessage();
            ADPDIRunTimeException adpdiRunTimeException =
                    new ADPDIRunTimeException(errorMsg, se, true);
            throw adpdiRunTimeException;
        }

        return result;
    }

    /**
     * Common utility method to enquote the given string object (such used to represent
     * an Oracle object name).
     *
     * @param conn
     * @param name
     * @return
     */
    public static String EnquoteName (OracleConnection conn,
                                      String name)
    {
      // Returns a double-quoted identifier for building SQL text; quoting keeps mixed-case or
      // special-character names exactly as stored. For example, Sales becomes "Sales" rather than
      // being uppercased.
      String result = null;

      OracleStatement ostmt = null;
      try
      {
        // A statement is created only to reach the driver's enquoteIdentifier method; no SQL runs
        // on it.
        ostmt = (OracleStatement)conn.createStatement();

        // Names of 127 bytes or more are not passed to enquoteIdentifier with the
        // question_mark param set to true.
        Charset charset = Charset.forName("UTF-8");
        // Shorter names take the standard JDBC path: with alwaysQuote set to true, the identifier
        // comes back wrapped in double quotes.
        if (name.getBytes(charset).length < 127) {
          result = ostmt.enquoteIdentifier(name, true);
        }
        else {
          // Surround the name with double quotes and pass it to enquoteIdentifier
          // with the question_mark param set to false.
          String newName = name;
          // Quotes are added only where missing, so a name that arrives already quoted is not
          // double-wrapped.
          if (!newName.startsWith("\"")) {
            newName = "\"" + newName;
          }
          if (!newName.endsWith("\"")) {
            newName = newName + "\"";
          }

          result = ostmt.enquoteIdentifier(newName, false);
          // The result is re-checked so the caller always receives a value beginning and ending
          // with a double quote.
          if (!result.startsWith("\"")) {
            result = "\"" + result;
          }
          if (!result.endsWith("\"")) {
            result = result + "\"";
          }

        }
      }
      catch (SQLException se)
      {
        // If the driver rejects the name or the statement cannot be created, the name is quoted by
        // hand with no further checks, so callers still get a quoted string.
        result = name;
        if (!result.startsWith("\""))
          result = "\"" + result;
        if (!result.endsWith("\""))
          result = result + "\"";
      }

      return result;
    }

    /** Strips leading and trailing double quotes in the given str.
     *
     * @param objectName
     * @return
     */
    public static String stripSurroundingDoubleQuotes(String objectName) {
        // Removes at most one double quote from each end. For example, "SALES" in quotes gives
        // SALES, and a lone quote character gives an empty string.
        String strippedStr = objectName;

        if (strippedStr.startsWith("\"")) {
            strippedStr = strippedStr.substring(1);
        }
        if (strippedStr.endsWith("\"")) {
            strippedStr = strippedStr.substring(0, (strippedStr.length() - 1));
        }

        return strippedStr;
    }
    
    /**
     * Shortens str to at most maxByte bytes in UTF-8 without cutting a character in half; the
     * error-table names use it to stay within 128 bytes.
     */
    public static String getTruncatedMultiByteString(String str, int maxByte) {
        String truncatedStr = "";
        // Null input or a negative limit returns null rather than throwing.
        if (str == null || maxByte < 0) {
            return null;
        }
        if (str.length() == 0 || maxByte == 0) {
            return "";
        }
        Charset charset = Charset.forName("UTF-8");
        // A string already shorter than the limit is returned as-is; one exactly at the limit goes
        // on through the cut logic below, which keeps all of it.
        if (maxByte > str.getBytes(charset).length) {
           return str; 
        }
        final int fullCharLen = str.length();
        final int fullByteLen = str.getBytes(charset).length;
        // When character count equals byte count, every character is one byte, so cutting at
        // maxByte characters is exact. For example, ABCDEF with a limit of 4 gives ABCD.
        if (fullCharLen == fullByteLen) { //pure ascii string
            truncatedStr = str.substring(0, maxByte);
        } else { //multi-byte string
            int currentCharPosition = 0;
            int totalByteCount = 0;
            boolean continueFlag = true;
            // Walks the string one char at a time, adding each char's UTF-8 byte size, and stops
            // before the first char that would exceed the limit.
            while (continueFlag) {
                //One Unicode code point can be several bytes
                //We use two surrogate characters to represent a code point outside the BMP.
                //Creating a string length(1) from a character index is allowed for 
                //half part of a surrogate it will also work with String.codePointBefore(index).
                String nextCodePointStr = str.substring(currentCharPosition, currentCharPosition+1);
                totalByteCount = totalByteCount + nextCodePointStr.getBytes(charset).length;
                // For example, déjà with a limit of 4 bytes totals 1, 3, 4, then 6 at à, so the
                // result is déj.
                if (totalByteCount > maxByte) {
                    // When even the first character is over the limit, the result is empty.
                    if (currentCharPosition == 0) {
                        truncatedStr = "";
                    } else {
                        truncatedStr = str.substring(0, currentCharPosition);
                    }
                    continueFlag = false;
                } else {
                    currentCharPosition++;
                    // Reaching the end without going over means the whole string fits, so it is
                    // returned unchanged.
                    if (currentCharPosition  >= fullCharLen) {
                        truncatedStr = str;
                        continueFlag = false;       
                    }
                }
            }
        }
        return truncatedStr;
    }

}
