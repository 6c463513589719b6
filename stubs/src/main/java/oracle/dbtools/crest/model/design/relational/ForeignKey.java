/* Stand-in for the maker's data modeler relation between tables: the columns of a table that refer to another's key. */
package oracle.dbtools.crest.model.design.relational;

import java.util.List;

/**
 * A foreign key: columns of the table that holds it, the table and columns they refer to, and
 * what a delete of the referred row does ({@code CASCADE}, {@code SET NULL}, or null for nothing).
 */
public class ForeignKey {

    private final String name;
    private final List<String> columns;
    private final String referencedTable;
    private final List<String> referencedColumns;
    private final String deleteRule;

    public ForeignKey(String name, List<String> columns, String referencedTable, List<String> referencedColumns,
            String deleteRule) {
        this.name = name;
        this.columns = columns;
        this.referencedTable = referencedTable;
        this.referencedColumns = referencedColumns;
        this.deleteRule = deleteRule;
    }

    public String getName() {
        return name;
    }

    public List<String> getColumns() {
        return columns;
    }

    public String getReferencedTable() {
        return referencedTable;
    }

    public List<String> getReferencedColumns() {
        return referencedColumns;
    }

    public String getDeleteRule() {
        return deleteRule;
    }
}
