/*
 * Builds Oracle ALTER TABLE DDL that re-creates a primary key or NOT NULL constraint from a list
 * of columns on a target table. For a primary key, it derives a constraint name from the unquoted
 * table name plus "_PK" and trims that name to fit a byte limit. It then asks DataCopyDBUtils,
 * over the held connection, whether the name is taken, tries the digits 1 to 9 on a collision, and
 * otherwise leaves the naming to the database. Table, constraint and column names are enquoted
 * through DataCopyDBUtils, which casts the connection to OracleConnection, so the connection must
 * be one. The NOT NULL form writes a MODIFY clause whose RELY and NOVALIDATE keywords come from
 * the two flags.
 */
package oracle.dataingest.metadata.model;

import java.nio.charset.Charset;
import java.sql.Connection;
import java.util.List;

import oracle.dataingest.databaseutil.DataCopyDBUtils;
import oracle.jdbc.OracleConnection;

public class TableConstraint {

    private final List<Column> constraintColumns;
    private final int constraintType;
    private final Connection connection;
    private final Boolean isValidatedConstraint;
    private final Boolean isRelyConstraint;
    /**
     * The limit is counted in UTF-8 bytes, not chars: generateConstraintName and
     * getTrimmedConstraintName both measure getBytes in UTF-8.
     */
    private final static int BREAK_FOR_CONSTRAINT_NAME_AT_LENGTH = 128 - 4; // 4 is subtracted for  "_PK1" or for "_PK"
    /**
     * Type codes compared in getAlterTableAddConstraintDDL. The constructor does not check the
     * code, and any other value yields an empty DDL string when columns are present.
     */
    public static final int PRIMARY_KEY = 1;
    public static final int NOT_NULL = 2;


    /**
     * The Boolean fields are filled from primitive arguments, so they are never null. The column
     * list is stored by reference, so later changes by the caller show through.
     */
    public TableConstraint(int constraintType, List<Column> constraintColumns, boolean isValidatedConstraint, boolean isRelyConstraint, Connection connection) {
        this.constraintType = constraintType;
        this.constraintColumns = constraintColumns;
        this.isValidatedConstraint = isValidatedConstraint;
        this.isRelyConstraint = isRelyConstraint;
        this.connection = connection;
    }

    /**
     * Returns "" when the column list is empty. Example: "\"SALES\"" with columns A and B and a
     * free name gives ALTER TABLE <enquoted "SALES"> ADD CONSTRAINT <enquoted SALES_PK> PRIMARY
     * KEY (<A>, <B>).
     */
    public String getAlterTableAddConstraintDDL(String targetTableName) {
        StringBuilder constraintDDLBuilder = new StringBuilder();
        if (!isConstraintAvailable()) {
            return "";
        }
        if (constraintType == PRIMARY_KEY) {

            // Strip off quotes from table name
            String origTargetTableName = targetTableName;
            // At most one leading and one trailing quote are removed, each checked on its own. The
            // quoted original is kept for the DDL itself.
            if (targetTableName.startsWith("\"")) {
                targetTableName = targetTableName.substring(1);
            }
            if (targetTableName.endsWith("\"")) {
                targetTableName = targetTableName.substring(0, targetTableName.length() - 1);
            }

            // The name is built from the unquoted text so that the "_PK" suffix lands inside one
            // identifier and not after a closing quote.
            String constraintName = generateConstraintName(targetTableName);
            origTargetTableName = DataCopyDBUtils.EnquoteName((OracleConnection)connection,origTargetTableName);

            // If generated constraint name matches an existing constraint name,
            // don't explicitly specify the constraint name in the DDL.
            if (!constraintName.equalsIgnoreCase("SYSTEM_GENERATED")) {
                // The sentinel must stay raw because the same equalsIgnoreCase test is repeated
                // just below to choose the DDL form.
                constraintName = DataCopyDBUtils.EnquoteName((OracleConnection)connection,constraintName);
            }

            if (!constraintName.equalsIgnoreCase("SYSTEM_GENERATED")) {
                constraintDDLBuilder.append("ALTER TABLE ").append(origTargetTableName).append(" ADD CONSTRAINT ").append(constraintName).append(" PRIMARY KEY (");
            }
            else {
                // Without a name, the database assigns the constraint name itself.
                constraintDDLBuilder.append("ALTER TABLE ").append(origTargetTableName).append( " ADD PRIMARY KEY (");
            }
            // A comma goes before every column except the first, and the list order becomes the
            // key column order.
            boolean firstKeyColumn = true;

            for (Column keyColumn : constraintColumns) {
                String keyColumnName = keyColumn.getName();

                if (!firstKeyColumn) {
                    constraintDDLBuilder.append(", ");
                }
                String  quotedKeyColumnName  = DataCopyDBUtils.EnquoteName((OracleConnection)connection,keyColumnName);
                constraintDDLBuilder.append(quotedKeyColumnName);

                firstKeyColumn = false;
            }

            constraintDDLBuilder.append(")");

        }


        else if (constraintType == NOT_NULL) {

            targetTableName = DataCopyDBUtils.EnquoteName((OracleConnection)connection,targetTableName);
            // Only the first column is used, and any further columns are ignored. get(0) cannot
            // fail here, because isConstraintAvailable was checked at the top.
            String notNullColumnName = constraintColumns.get(0).getName();
            notNullColumnName  = DataCopyDBUtils.EnquoteName((OracleConnection)connection,notNullColumnName);
            // Example: with rely true and validated false, this yields ALTER TABLE <t> MODIFY(<c>
            // NOT NULL RELY ENABLE NOVALIDATE).
            constraintDDLBuilder.append("ALTER TABLE ").append(targetTableName). append(" MODIFY(").append(notNullColumnName)
            .append(" NOT NULL");

            if(isRelyConstraint) {
                constraintDDLBuilder.append(" RELY");
            }

            constraintDDLBuilder.append(" ENABLE");

            if(!isValidatedConstraint) {
                constraintDDLBuilder.append(" NOVALIDATE");
            }

            constraintDDLBuilder.append(")");
        }

        return constraintDDLBuilder.toString();
    }


    public List<Column> getConstraintColumns() {
        return constraintColumns;
    }

    public int getConstraintType() {
        return constraintType;
    }

    /**
     * Only a non-empty column list produces DDL.
     */
    public boolean isConstraintAvailable() {
        return constraintColumns.size() > 0;
    }


    /* Returns empty string if constraintType is not PRIMARY KEY, and "SYSTEM_GENERATED" if no free
    name could be found so the name is left to the database.  Otherwise returns constraint name. */
    private String generateConstraintName(String targetTableName) {
        // Stays "" for non-primary-key types. getAlterTableAddConstraintDDL calls this method only
        // on the primary-key path.
        String constraintName = "";
        String tableNameCopy = targetTableName;
        boolean isLongTableName = false;

        if (constraintType == PRIMARY_KEY) {
            Charset charset = Charset.forName("UTF-8");

            // Store substituted table name for possible reuse in new pk name
            if (tableNameCopy.getBytes(charset).length > BREAK_FOR_CONSTRAINT_NAME_AT_LENGTH) {
                tableNameCopy = getTrimmedConstraintName(tableNameCopy);
                isLongTableName = true;
            }

            constraintName = tableNameCopy + "_PK";
            // A new helper is built on every call, with only the connection supplied.
            DataCopyDBUtils dataCopyDBUtils = new DataCopyDBUtils((OracleConnection)connection,null,null,null);

            // If constraint name collides with an existing name, add a digit from 1 to 9.  If all are already
            // used then return "SYSTEM_GENERATED".
           if (dataCopyDBUtils.isPrimaryConstraintNameUsed(targetTableName, constraintName)) {
               if (isLongTableName) {
                   // A trimmed name of at most 124 bytes, minus one char, plus one digit and
                   // "_PK", stays within 128 bytes.
                   tableNameCopy = tableNameCopy.substring(0, tableNameCopy.length() - 1); // drop one character to make room for the digit
               }
               boolean foundAvailableConstraintName = false;
               // Makes up to nine more lookups, and the first free name wins. Example: SALES_PK
               // taken and SALES1_PK free gives SALES1_PK.
               for (int i=1; i<=9; i++) {
                   constraintName = tableNameCopy + i + "_PK";
                   if (!dataCopyDBUtils.isPrimaryConstraintNameUsed(targetTableName, constraintName)) {
                       foundAvailableConstraintName = true;
                       break;
                   }
               }
               if (!foundAvailableConstraintName) {
                   constraintName = "SYSTEM_GENERATED";   // fall back on letting the database generate the name
               }
               return constraintName;
           }
        }
        return constraintName;
    }

    // Trims a long table name to at most BREAK_FOR_CONSTRAINT_NAME_AT_LENGTH bytes in UTF-8.
    private String getTrimmedConstraintName(String longName) {
        // Walks the name one code point at a time, adding that code point's UTF-8 byte count, and
        // stops before the first one that would pass 124, so no multi-byte char is split. Example:
        // 123 ASCII chars followed by a 2-byte char gives 125, so the result is the 123 ASCII
        // chars.
        int i=0;
        int codepoint = 0;
        int charIndex = 0;
        int byteLength = 0;
        StringBuilder trimmedTableNameBuilder = new StringBuilder();
        int tableNameCharLength = longName.length();

        while (i < tableNameCharLength) {
            codepoint = longName.codePointAt(i);
            // Character.charCount steps over a surrogate pair as one code point, so codePointAt
            // never starts mid-pair.
            i += Character.charCount(codepoint);
            byteLength += longName.substring(charIndex, i).getBytes(Charset.forName("UTF-8")).length;

            if (byteLength > BREAK_FOR_CONSTRAINT_NAME_AT_LENGTH) {
                 break;
            }
            trimmedTableNameBuilder.append(longName, charIndex, i);
            charIndex = i;
        }
        return trimmedTableNameBuilder.toString();
    }
}
