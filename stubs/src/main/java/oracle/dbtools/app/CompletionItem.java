/* Stand-in for the maker's SQL tools completion candidate: a small working replacement. */
package oracle.dbtools.app;

/**
 * A completion candidate: the text to insert and what it names.
 */
public class CompletionItem {

    /** What a candidate names. */
    public enum Type {
        KEYWORD, TABLE, VIEW, COLUMN
    }

    public final String entry;
    public final Type type;

    CompletionItem(String entry, Type type) {
        this.entry = entry;
        this.type = type;
    }

    @Override
    public String toString() {
        return entry + " (" + type + ")";
    }
}
