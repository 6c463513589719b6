/* Stand-in for the maker's SQL tools bind variable (a named value bound into a statement): a small working replacement. */
package oracle.dbtools.raptor.query;

/**
 * A bind variable named in SQL text, with the text forms of its type, value, mode and data type.
 */
public class Bind {

    private final String name;
    private final String type;
    private final String value;
    private final String mode;
    private final String dataType;
    private final String comment;

    public Bind(String name, String type, String value, String mode, String dataType, String comment) {
        this.name = name;
        this.type = type;
        this.value = value;
        this.mode = mode;
        this.dataType = dataType;
        this.comment = comment;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return ":" + name;
    }
}
