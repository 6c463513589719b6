/* Stand-in for the maker's data modeler relational table: its columns, keys, check constraints and comment. */
package oracle.dbtools.crest.model.design.relational;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.crest.model.design.constraint.TableLevelConstraint;

/**
 * A relational table of a design.
 */
public class Table {

    private final String schema;
    private final String name;
    private String comment;
    private String primaryKeyName;
    private final List<Column> columns = new ArrayList<>();
    private final List<TableLevelConstraint> checks = new ArrayList<>();
    private final List<ForeignKey> foreignKeys = new ArrayList<>();

    /** A table of the schema (null for the current one) and name. */
    public Table(String schema, String name) {
        this.schema = schema;
        this.name = name;
    }

    public String getSchema() {
        return schema;
    }

    public String getName() {
        return name;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /** The name of the primary key constraint, null for a generated one. */
    public String getPrimaryKeyName() {
        return primaryKeyName;
    }

    public void setPrimaryKeyName(String primaryKeyName) {
        this.primaryKeyName = primaryKeyName;
    }

    /** The columns, in their order. */
    public List<Column> getElementsCollection() {
        return columns;
    }

    public void add(Column column) {
        columns.add(column);
    }

    public List<TableLevelConstraint> getCheckConstraints() {
        return checks;
    }

    public void add(TableLevelConstraint check) {
        checks.add(check);
    }

    public List<ForeignKey> getForeignKeys() {
        return foreignKeys;
    }

    public void add(ForeignKey foreignKey) {
        foreignKeys.add(foreignKey);
    }
}
