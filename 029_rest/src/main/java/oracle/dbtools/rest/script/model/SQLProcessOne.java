/*
 * Holds SQL requests and a property map from a builder and, unlike SQLProcessAll, iterates over
 * every stored request in insertion order without checking validity.
 */
package oracle.dbtools.rest.script.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.dbtools.common.util.Collections;

public class SQLProcessOne implements SQLProcess {

    private final List<SQLRequest> sqlReqs;
    private final Map<String, Object> properties;

    private SQLProcessOne(SQLProcessOne.Builder builder) {
        sqlReqs = Collections.unmodifiableList(builder.sqlReqs);
        properties = Collections.unmodifiableMap(builder.properties);
    }

    @Override
    public Iterator<SQLRequest> iterator() {
        // Iteration goes straight over the stored list, so every request added is returned,
        // whether valid or not.
        return sqlReqs.iterator();
    }

    /**
     * This tag name is the singular of the one used by SQLProcessAll.
     */
    public static final String TAG_NAME = "statement";

    @Override
    public Map<String, Object> getProperties() {
        return properties;
    }

    public static class Builder implements SQLProcess.Builder {
        private List<SQLRequest> sqlReqs;
        private Map<String, Object> properties;

        @Override
        public SQLProcess build() {
            return new SQLProcessOne(this);
        }

        @Override
        public Builder addSQLRequest(SQLRequest sqlRequest) {
            // The list is created lazily on the first request, so a builder with no requests
            // passes null to the constructor.
            if (sqlReqs == null) {
                sqlReqs = new ArrayList<>();
            }
            sqlReqs.add(sqlRequest);
            return this;
        }

        @Override
        public Builder setProperties(Map<String, Object> properties) {
            this.properties = properties;
            return this;
        }
    }
}
