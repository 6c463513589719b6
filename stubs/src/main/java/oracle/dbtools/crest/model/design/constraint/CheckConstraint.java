/* Stand-in for the maker's data modeler column check: a rule and its text for a database kind. */
package oracle.dbtools.crest.model.design.constraint;

/**
 * The check rule of a column.
 */
public class CheckConstraint {

    private final String rule;

    public CheckConstraint(String rule) {
        this.rule = rule;
    }

    /** The rule as written for the database kind: one text serves every kind here. */
    public String getImplementation(String rdbmsType) {
        return rule;
    }
}
