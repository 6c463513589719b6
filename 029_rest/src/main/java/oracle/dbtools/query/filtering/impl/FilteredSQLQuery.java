package oracle.dbtools.query.filtering.impl;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A query restricted by a JSON filter: its text and the values of the bind parameters that the
 * filter introduced, in the order they appear.
 */
public class FilteredSQLQuery {

    private final String query;
    private final Map<String, Object> values;

    FilteredSQLQuery(String query, Map<String, Object> values) {
        this.query = query;
        // Copied into a LinkedHashMap so parameters keep their binding order and later changes to
        // the caller's map don't show.
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    /**
     * @return the names of the bind parameters the filter introduced
     */
    public Iterable<String> parameters() {
        // Iterates in the order the values were bound.
        return values.keySet();
    }

    public String query() {
        return query;
    }

    public Map<String, Object> values() {
        return values;
    }

    @Override
    public String toString() {
        return "FilteredSQLQuery [query=" + query + ", values=" + values + "]";
    }
}
