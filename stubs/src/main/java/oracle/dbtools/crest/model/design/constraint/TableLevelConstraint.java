/* Stand-in for the maker's data modeler table check constraint: its name and rule. */
package oracle.dbtools.crest.model.design.constraint;

/**
 * A check constraint of a table: a named rule over its columns.
 */
public class TableLevelConstraint {

    private final String name;
    private final String rule;

    public TableLevelConstraint(String name, String rule) {
        this.name = name;
        this.rule = rule;
    }

    public String getName() {
        return name;
    }

    public String getRule() {
        return rule;
    }
}
