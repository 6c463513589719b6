/*
 * Works out which result-set columns identify an item (its keys) and which columns are left out of
 * the output. Keys are held either as column names or as 1-based column indices, never both at
 * once. "RN___" is ignored in every case.
 */
package oracle.dbtools.rest.resource.jdbc;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Set;

import oracle.dbtools.common.immutables.ImmutableSet;
import oracle.dbtools.common.immutables.Immutables;

class FieldMetadata {
    
    /**
     * The caller supplies key indices directly, key names stay empty, and the result set is not
     * read.
     */
    FieldMetadata(Set<Integer> keyIndices, Set<String> ignoredFields, ResultSet rs) {
        this.keys = Collections.emptySet();
        this.keyIndices = keyIndices;
        final ImmutableSet.Builder<String> ignored = ALWAYS_IGNORED.modify();
        ignored.add(ignoredFields);
        this.ignored = ignored.build();
    }
    
    /**
     * Explicit key field names take precedence over deriving key indices from the result set's
     * "$.id" columns.
     */
    FieldMetadata(Set<String> keyFields, Set<String> ignoredFields, boolean includeKeyFields, ResultSet rs)
            throws SQLException {

        final ImmutableSet.Builder<String> ignored = ALWAYS_IGNORED.modify();
        ignored.add(ignoredFields);
        // For example, columns ID, $.id, $.id.2 and NAME give key indices {2, 3} and add "$.id"
        // and "$.id.2" to the ignored set.
        if (keyFields.isEmpty()) {
            // No explicit key fields: use the $.id columns of the result set as keys
            this.keys = Collections.emptySet();
            final ImmutableSet.Builder<Integer> keys = Immutables.sets().<Integer> builder();
            final ResultSetMetaData metadata = rs.getMetaData();
            int i = 1;
            for (; i <= metadata.getColumnCount(); ++i) {
                final String name = metadata.getColumnName(i);
                if ("$.id".equals(name) || name.startsWith("$.id.")) {
                    keys.add(i);
                    ignored.add(name);
                }
            }
            this.keyIndices = keys.build();
        }
        else {
            this.keyIndices = Collections.emptySet();
            this.keys = keyFields;
            // Named keys are hidden from output unless includeKeyFields is set.
            if (!includeKeyFields) {
                ignored.add(this.keys);
            }
        }
        this.ignored = ignored.build();
    }
    
    Set<String> ignored() {
        return ignored;
    }
    
    Set<String> keys() {
        return keys;
    }
    
    Set<Integer> keyIndices() {
        return keyIndices;
    }
    
    boolean hasKeys() {
        return keys.size() > 0 || keyIndices.size() > 0;
    }
    
    /**
     * Named keys win when present; otherwise the count of derived indices is used.
     */
    int keySize() {
        return keys.size() == 0 ? keyIndices.size() : keys.size();
    }
    
    private static final ImmutableSet<String> ALWAYS_IGNORED = Immutables.sets().<String>builder().add("RN___").build();
    
    private final Set<String> keys;
    
    private final Set<Integer> keyIndices;
    private final Set<String> ignored;
}
