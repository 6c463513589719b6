/*
 * Reads a table's primary key and its enabled NOT NULL check constraints from the Oracle data
 * dictionary, locally or through a database link, and turns them into TableConstraint objects that
 * name target columns. getTableConstraints queries the primary key columns first, then calls
 * getTableNotNullConstraintDetails, which sets not-null, validated and rely flags on the caller's
 * columns list through updateNotNullColumnConstraint. Those flags are then read back to build one
 * constraint per flagged column, so the columns list is shared, mutated state and the helper must
 * run before that loop. Any SQLException is rethrown as an ADPDIRunTimeException.
 */
package oracle.dataingest.metadata;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import oracle.dataingest.databaseutil.DataCopyDBUtils;
import oracle.dataingest.metadata.model.CloudDatabaseLink;
import oracle.dataingest.metadata.model.Column;
import oracle.dataingest.metadata.model.TableConstraint;
import oracle.dataingest.model.ADPDIRunTimeException;
import oracle.dataingest.model.SourceTargetColumnMapperObject;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;

public class TableConstraintReader {

  /**
   * Returns at most one primary key constraint (type 1), holding the key columns in key position
   * order, followed by one type 2 constraint for each flagged column in the order of the columns
   * list. Every column name is enquoted and then mapped to its target name before a Column is
   * built. cloudDatabaseLink must be non-null; a null or empty link name means the local
   * dictionary is queried.
   */
  public List<TableConstraint> getTableConstraints(OracleConnection connection,
                                                   TableColumnReader tableColumnReader,
                                                   String owner,
                                                   String tableName,
                                                   List<Column> columns,
                                                   List<SourceTargetColumnMapperObject> columnMappings,
                                                   CloudDatabaseLink cloudDatabaseLink,
                                                   Log ordsLogger)
    throws ADPDIRunTimeException {

    List<TableConstraint> tableConstraints = new ArrayList<TableConstraint>();

    String databaseLinkName = cloudDatabaseLink.getName();
    if (databaseLinkName != null && databaseLinkName.length() > 0) {
      // The link name is spliced into the SQL text rather than bound, since a bind variable cannot
      // name a database link, so it is enquoted first.
      databaseLinkName = DataCopyDBUtils.EnquoteName(connection, databaseLinkName);
    }

    StringBuilder sqlBuilder = new StringBuilder();
    sqlBuilder
      .append("select cons_cols.owner as schema_name, ")
      .append(" cons_cols.table_name,")
      .append(" cons_cols.column_name,")
      .append(" cons_cols.position,")
      .append(" constraints.status");

    if (databaseLinkName != null && databaseLinkName.length() > 0) {
      // With a link, both dictionary views are read from the remote database through the @link
      // suffix.
      sqlBuilder
        .append(" from sys.all_constraints@").append(databaseLinkName).append(" constraints,")
        .append(" sys.all_cons_columns@").append(databaseLinkName).append(" cons_cols");
    } else {
      sqlBuilder
        .append(" from sys.all_constraints constraints,")
        .append(" sys.all_cons_columns cons_cols");
    }

    // COLLATE BINARY makes every comparison exact and case-sensitive whatever the session
    // collation is, so owner and tableName must be given as stored. Type 'P' selects primary key
    // constraints, and ordering by position keeps the key columns in declared key order.
    sqlBuilder
      .append(" where")
      .append(" constraints.constraint_type COLLATE BINARY = 'P' COLLATE BINARY")
      .append(" and constraints.constraint_name COLLATE BINARY = cons_cols.constraint_name COLLATE BINARY")
      .append(" and constraints.owner COLLATE BINARY = cons_cols.owner COLLATE BINARY")
      .append(" and constraints.owner COLLATE BINARY = ? COLLATE BINARY")
      .append(" and constraints.table_name COLLATE BINARY = ? COLLATE BINARY")
      .append(" order by")
      .append(" cons_cols.owner,")
      .append(" cons_cols.table_name,")
      .append(" cons_cols.position");

    final String COLUMN_NAME = "column_name";

    try (OraclePreparedStatement stmt = (OraclePreparedStatement)connection.prepareStatement(sqlBuilder.toString());) {

      // The owner and table name fill the two placeholders in the order they appear in the where
      // clause.
      stmt.setString(1, owner);
      stmt.setString(2, tableName);

      try (OracleResultSet rs = (OracleResultSet)stmt.executeQuery();) {
        List<Column> keyColumns = new ArrayList<Column>();
        while (rs.next()) {
          String columnName = rs.getString(COLUMN_NAME);
          // The name is enquoted before the lookup, so the mapping is searched with the quoted
          // form.
          columnName = DataCopyDBUtils.EnquoteName(connection, columnName);
          String targetColumnName =
            tableColumnReader.getTargetColumnNameFromColumnMapping(columnName, columnMappings, connection);
          keyColumns.add(new Column(targetColumnName));
        }

        // A table with no primary key returns no rows and gets no type 1 constraint. The third and
        // fourth arguments take the same places as validated and rely in the type 2 constructor
        // call below, so the key counts as validated and not rely.
        if (keyColumns.size() > 0) {
          // 1 = primary key constraint
          tableConstraints.add(new TableConstraint(1, keyColumns, true, false,
                                                   connection));
        }

        // look for Not Null constraints: type='C', status='ENABLED', invalid is null
        getTableNotNullConstraintDetails(connection, owner, tableName, databaseLinkName, columns, ordsLogger);

        // This loop depends on the flags just set by getTableNotNullConstraintDetails; a column
        // that was never matched keeps its default of false and is skipped.
        for (Column column : columns) {
          if (column.getIsNotNullConstraint()) {
            List<Column> notNullColumn = new ArrayList<Column>();
            Boolean validated = column.getIsValidated();
            Boolean rely = column.getIsRely();
            // Null flags fall back to validated true and rely false, the same defaults the Column
            // fields start with.
            if (validated == null) {
              validated = true;
            }
            if (rely == null) {
              rely = false;
            }

            String columnName = column.getName();
            // The stored column name is enquoted in the same way as the key column names above
            // before it is mapped to a target name.
            columnName = DataCopyDBUtils.EnquoteName(connection, columnName);
            String targetColumnName =
              tableColumnReader.getTargetColumnNameFromColumnMapping(columnName, columnMappings, connection);

            notNullColumn.add(new Column(targetColumnName));
            // 2 = not null constraint
            tableConstraints.add(new TableConstraint(2, notNullColumn, validated,
                                                     rely, connection));
          }
        }
      }
    } catch (SQLException se) {
      // Only the SQL error's localized message is added to the text; the original exception is
      // kept as the cause.
      String errorMsg =
        "Data Ingest: SQL Exception occurred in TableConstraintReader, error message is "
        + se.getLocalizedMessage();
      ADPDIRunTimeException adpdiRunTimeException = new ADPDIRunTimeException(errorMsg, se, true);
      throw adpdiRunTimeException;
    }

    return tableConstraints;
  }

  /**
   * Finds enabled, valid check constraints whose condition ends in IS NOT NULL, pulls the column
   * name out of each condition, and flags the matching entry in columns. databaseLinkName arrives
   * already enquoted, or null or empty for the local dictionary.
   */
  private void getTableNotNullConstraintDetails(OracleConnection connection, String owner,
                                                String tableName, String databaseLinkName,
                                                List<Column> columns, Log ordsLogger)
    throws ADPDIRunTimeException {

    StringBuilder sqlBuilder = new StringBuilder();
    sqlBuilder
      .append("select search_condition_vc, validated, rely");

    if (databaseLinkName != null && databaseLinkName.length() > 0) {
      sqlBuilder
        .append(" from SYS.ALL_CONSTRAINTS@").append(databaseLinkName);
    } else {
      sqlBuilder
        .append(" from SYS.ALL_CONSTRAINTS");
    }
    // Only constraints of type 'C' that are ENABLED, have a null invalid column and whose
    // condition text ends in IS NOT NULL are read, so each row names a single column.
    sqlBuilder
      .append(" where owner COLLATE BINARY = ? COLLATE BINARY and")
      .append(" table_name COLLATE BINARY = ? COLLATE BINARY and")
      .append(" constraint_type COLLATE BINARY = 'C' COLLATE BINARY and")
      .append(" status COLLATE BINARY = 'ENABLED' COLLATE BINARY and")
      .append(" invalid is null and")
      .append(" search_condition_vc COLLATE BINARY like '%IS NOT NULL' COLLATE BINARY");

    final String SEARCH_CONDITION_VC = "search_condition_vc";
    final String VALIDATED = "validated";
    final String RELY = "rely";

    try (OraclePreparedStatement stmt = (OraclePreparedStatement)connection.prepareStatement(sqlBuilder.toString());) {

      stmt.setString(1, owner);
      stmt.setString(2, tableName);
      try (OracleResultSet rs = (OracleResultSet)stmt.executeQuery();) {
        while (rs.next()) {
          String searchCondition = rs.getString(SEARCH_CONDITION_VC);
          String validated = rs.getString(VALIDATED);
          String rely = rs.getString(RELY);
          // The name is whatever comes before the phrase, minus the one separating space. For the
          // condition "ID" IS NOT NULL, indexOf returns 5 and substring(0, 4) yields "ID" with its
          // quotes.
          int isNotNullPosition = searchCondition.indexOf("IS NOT NULL");
          String columnName = searchCondition.substring(0, isNotNullPosition - 1);
          columnName = DataCopyDBUtils.EnquoteName(connection, columnName);
          updateNotNullColumnConstraint(columnName, columns, validated, rely);
        }
      }
    } catch (SQLException se) {
      String errorMsg =
        "Data Ingest: SQL Exception occurred in getTableNotNullConstraintDetails, error message is "
        + se.getLocalizedMessage();
      ADPDIRunTimeException adpdiRunTimeException = new ADPDIRunTimeException(errorMsg, se, true);
      throw adpdiRunTimeException;
    }
  }

  /**
   * Flags only the first column whose name equals columnName exactly; a name that matches no
   * column is ignored. Only the exact text VALIDATED sets validated and only RELY sets rely, so
   * null or any other value sets false.
   */
  private void updateNotNullColumnConstraint(String columnName, List<Column> columns, String validated,
                                             String rely) {
    for (Column column : columns) {
      if (column.getName().equals(columnName)) {
        column.setIsNotNullConstraint(true);
        if (validated != null && validated.equals("VALIDATED")) {
          column.setIsValidated(true);
        } else {
          column.setIsValidated(false);
        }
        if (rely != null && rely.equals("RELY")) {
          column.setIsRely(true);
        } else {
          column.setIsRely(false);
        }
        break;
      }
    }
  }
}
