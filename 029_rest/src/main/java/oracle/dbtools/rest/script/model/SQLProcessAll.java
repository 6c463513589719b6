/*
 * Holds a list of SQL requests and a property map taken from a builder, and on iteration yields
 * only the requests that report themselves valid at that moment. The builder creates its request
 * list on the first addSQLRequest call and keeps insertion order.
 */
package oracle.dbtools.rest.script.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.dbtools.common.util.Collections;

public class SQLProcessAll implements SQLProcess {

    private final Map<String, Object> properties;
    private final List<SQLRequest> sqlRequests;

    private SQLProcessAll(Builder builder) {
        properties = Collections.unmodifiableMap(builder.properties);
        sqlRequests = Collections.unmodifiableList(builder.sqlRequests);
    }

    @Override
    public Iterator<SQLRequest> iterator() {
        // A new filtered list is built on every iterator() call, so isValid runs for each request
        // each time, and two iterations can differ if validity changes. Removing through this
        // iterator does not touch the stored list.
        final List<SQLRequest> validSQLRequests = new ArrayList<>();
        for (final SQLRequest sqlRequest : sqlRequests) {
            if (sqlRequest.isValid()) {
                validSQLRequests.add(sqlRequest);
            }
        }
        return validSQLRequests.iterator();
    }

    public static final String TAG_NAME = "statements";

    @Override
    public Map<String, Object> getProperties() {
        return properties;
    }

    public static class Builder implements SQLProcess.Builder {

        @Override
        public SQLProcess build() {
            return new SQLProcessAll(this);
        }

        @Override
        public Builder addSQLRequest(SQLRequest sqlRequest) {
            if (sqlRequests == null) {
                sqlRequests = new ArrayList<>();
            }

            sqlRequests.add(sqlRequest);
            return this;
        }

        @Override
        public Builder setProperties(Map<String, Object> properties) {
            this.properties = properties;
            return this;
        }

        Map<String, Object> properties = null;
        List<SQLRequest> sqlRequests = null;
    }
}
