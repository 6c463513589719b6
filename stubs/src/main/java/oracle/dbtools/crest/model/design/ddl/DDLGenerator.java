/* Stand-in for the maker's data modeler DDL generation: a small working replacement that writes the DDL of relational tables. */
package oracle.dbtools.crest.model.design.ddl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import oracle.dbtools.crest.model.design.constraint.TableLevelConstraint;
import oracle.dbtools.crest.model.design.relational.Column;
import oracle.dbtools.crest.model.design.relational.ForeignKey;
import oracle.dbtools.crest.model.design.relational.Table;
import oracle.dbtools.crest.model.design.storage.StorageDesign;

/**
 * Writes the DDL of tables: each {@code CREATE TABLE} with its columns and check constraints,
 * then the comments, the primary keys, and last the foreign keys (so every table they refer to
 * exists). Each statement ends with a line holding {@code ;}.
 */
public class DDLGenerator {

    private static final Pattern PLAIN_NAME = Pattern.compile("[A-Za-z][A-Za-z0-9_$#]*");

    private final StorageDesign storage;

    public DDLGenerator(StorageDesign storage) {
        this.storage = storage;
    }

    public String getDDL(Collection<Table> tables) {
        StringBuilder ddl = new StringBuilder();
        StringBuilder keys = new StringBuilder();
        StringBuilder foreignKeys = new StringBuilder();
        for (Table table : tables) {
            String tableName = qualified(table);
            ddl.append("CREATE TABLE ").append(tableName).append(" \n    ( \n");
            List<String> lines = new ArrayList<>();
            List<String> keyColumns = new ArrayList<>();
            for (Column column : table.getElementsCollection()) {
                StringBuilder line = new StringBuilder("     ").append(name(column.getName())).append(' ')
                        .append(dataType(column));
                if (column.getDefaultValue() != null && !column.getDefaultValue().isEmpty()) {
                    line.append(" DEFAULT ").append(column.getDefaultValue());
                }
                if (column.isMandatory() || column.isPrimaryKey()) {
                    line.append(" NOT NULL");
                }
                lines.add(line.toString());
                if (column.isPrimaryKey()) {
                    keyColumns.add(name(column.getName()));
                }
            }
            for (Column column : table.getElementsCollection()) {
                if (column.getCheck() != null) {
                    lines.add("     " + constraint(column.getConstraintName()) + "CHECK ( "
                            + column.getCheck().getImplementation(storage.getRDBMSType()).trim() + " )");
                }
            }
            for (TableLevelConstraint check : table.getCheckConstraints()) {
                lines.add("     " + constraint(check.getName()) + "CHECK ( " + check.getRule().trim() + " )");
            }
            ddl.append(String.join(" , \n", lines)).append(" \n    ) \n;\n\n");
            if (table.getComment() != null && !table.getComment().isEmpty()) {
                ddl.append("COMMENT ON TABLE ").append(tableName).append(" IS ").append(literal(table.getComment()))
                        .append(" \n;\n\n");
            }
            for (Column column : table.getElementsCollection()) {
                if (column.getComment() != null && !column.getComment().isEmpty()) {
                    ddl.append("COMMENT ON COLUMN ").append(tableName).append('.').append(name(column.getName()))
                            .append(" IS ").append(literal(column.getComment())).append(" \n;\n\n");
                }
            }
            if (!keyColumns.isEmpty()) {
                String keyName = table.getPrimaryKeyName() == null || table.getPrimaryKeyName().isEmpty()
                        ? name(table.getName() + "_PK") : name(table.getPrimaryKeyName());
                keys.append("ALTER TABLE ").append(tableName).append(" \n    ADD CONSTRAINT ").append(keyName)
                        .append(" PRIMARY KEY ( ").append(String.join(" , ", keyColumns)).append(" ) \n;\n\n");
            }
            for (ForeignKey key : table.getForeignKeys()) {
                String keyName = key.getName() == null || key.getName().isEmpty()
                        ? name(table.getName() + "_" + key.getReferencedTable() + "_FK") : name(key.getName());
                foreignKeys.append("ALTER TABLE ").append(tableName).append(" \n    ADD CONSTRAINT ").append(keyName)
                        .append(" FOREIGN KEY ( ").append(names(key.getColumns())).append(" ) \n    REFERENCES ")
                        .append(table.getSchema() == null ? "" : name(table.getSchema()) + '.')
                        .append(name(key.getReferencedTable())).append(" ( ").append(names(key.getReferencedColumns()))
                        .append(" ) ");
                if (key.getDeleteRule() != null && !key.getDeleteRule().isEmpty()) {
                    foreignKeys.append("\n    ON DELETE ").append(key.getDeleteRule()).append(' ');
                }
                foreignKeys.append("\n;\n\n");
            }
        }
        return ddl.append(keys).append(foreignKeys).toString();
    }

    private static String qualified(Table table) {
        return table.getSchema() == null || table.getSchema().isEmpty() ? name(table.getName())
                : name(table.getSchema()) + '.' + name(table.getName());
    }

    private static String dataType(Column column) {
        String type = column.getDataType() == null || column.getDataType().isEmpty() ? "VARCHAR2"
                : column.getDataType();
        if (column.getLength() == null) {
            return type;
        }
        return type + " (" + column.getLength() + (column.getScale() == null ? "" : "," + column.getScale()) + ")";
    }

    private static String constraint(String name) {
        return name == null || name.isEmpty() ? "" : "CONSTRAINT " + name(name) + ' ';
    }

    private static String names(List<String> names) {
        List<String> written = new ArrayList<>();
        for (String name : names) {
            written.add(name(name));
        }
        return String.join(" , ", written);
    }

    /** A name as written when it is a plain identifier, else quoted. */
    private static String name(String name) {
        return PLAIN_NAME.matcher(name).matches() ? name : '"' + name.replace("\"", "\"\"") + '"';
    }

    private static String literal(String text) {
        return '\'' + text.replace("'", "''") + '\'';
    }
}
