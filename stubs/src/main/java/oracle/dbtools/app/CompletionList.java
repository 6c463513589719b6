/* Stand-in for the maker's SQL tools list of completion candidates: a small working replacement. */
package oracle.dbtools.app;

import java.util.ArrayList;
import java.util.List;

/**
 * The completion candidates for a position of SQL text, best first.
 */
public class CompletionList {

    public final List<CompletionItem> entries = new ArrayList<>();

    public int size() {
        return entries.size();
    }

    void add(String entry, CompletionItem.Type type) {
        if (entries.stream().noneMatch(item -> item.entry.equals(entry))) {
            entries.add(new CompletionItem(entry, type));
        }
    }
}
