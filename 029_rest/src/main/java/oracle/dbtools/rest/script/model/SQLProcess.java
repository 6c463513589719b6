/*
 * Groups SQL requests for iteration with a shared property map; ProcessType names the two
 * groupings, ONE and ALL.
 */
package oracle.dbtools.rest.script.model;

import java.util.Map;

public interface SQLProcess extends Iterable<SQLRequest> {

    public enum ProcessType {
        ONE, ALL
    }

    Map<String, Object> getProperties();

    public interface Builder {

        SQLProcess build();

        Builder addSQLRequest(SQLRequest sqlRequest);

        Builder setProperties(Map<String, Object> properties);
    }

}
