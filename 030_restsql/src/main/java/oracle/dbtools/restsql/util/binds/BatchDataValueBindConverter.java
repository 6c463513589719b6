/*
 * Adapts SQLBinds that carry several input values each, one per batch row. convertToMap returns
 * each bind's whole value list by name. convertToMaps pivots the binds into one name-to-value map
 * per row.
 */
package oracle.dbtools.restsql.util.binds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.common.util.Collections;
import oracle.dbtools.raptor.datatypes.DataValue;
import oracle.dbtools.rest.script.model.bind.SQLBind;

public class BatchDataValueBindConverter implements BindConverter<List<DataValue>> {

    private final List<SQLBind> sqlBinds;

    public BatchDataValueBindConverter(List<SQLBind> sqlBinds) {
        this.sqlBinds = Collections.unmodifiableList(sqlBinds);
    }

    @Override
    public Map<String, List<DataValue>> convertToMap() {
        Map<String, List<DataValue>> map = new HashMap<String, List<DataValue>>();

        for (SQLBind sqlBind : sqlBinds) {
            // Bind names are used as given; with duplicate names, the later bind wins.
            map.put(sqlBind.getName(), sqlBind.getInDataValues());
        }

        return Collections.unmodifiableMap(map);
    }

    public List<Map<String, DataValue>> convertToMaps() {

        // Returns null when there are no binds or the first bind has no values.
        if (sqlBinds != null && !sqlBinds.isEmpty() && !sqlBinds.get(0).getInDataValues().isEmpty()) {
            List<Map<String, DataValue>> maps = new ArrayList<Map<String, DataValue>>();
            Map<String, DataValue> map = null;

            // The first bind sets the row count; any other bind with fewer values makes
            // get(batchNum) throw. Example: A=[1,2] and B=[x,y] give [{A=1,B=x},{A=2,B=y}].
            int batchSize = sqlBinds.get(0).getInDataValues().size();

            for (int batchNum = 0; batchNum < batchSize; batchNum++) {
                map = new HashMap<String, DataValue>();
                for (SQLBind sqlBind : sqlBinds) {
                    DataValue dataValue = sqlBind.getInDataValues().get(batchNum);
                    map.put(sqlBind.getName(), dataValue);
                }
                maps.add(Collections.unmodifiableMap(map));
            }

            return Collections.unmodifiableList(maps);
        } else {
            return null;
        }
    }

}
