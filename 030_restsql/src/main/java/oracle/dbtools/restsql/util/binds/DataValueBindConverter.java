/*
 * Maps each SQLBind name to its first input DataValue, or to null when it has none; later values
 * are ignored.
 */
package oracle.dbtools.restsql.util.binds;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.common.util.Collections;
import oracle.dbtools.raptor.datatypes.DataValue;
import oracle.dbtools.rest.script.model.bind.SQLBind;

public class DataValueBindConverter implements BindConverter<DataValue> {

    private final List<SQLBind> sqlBinds;

    public DataValueBindConverter(List<SQLBind> sqlBinds) {
        this.sqlBinds = Collections.unmodifiableList(sqlBinds);
    }

    @Override
    public Map<String, DataValue> convertToMap() {
        Map<String, DataValue> map = new HashMap<String, DataValue>();

        for (SQLBind bind : sqlBinds) {
            DataValue dataValue = null;
            if (bind.getInDataValues().size() > 0) {
                dataValue = bind.getInDataValues().get(0);
            }
            // Names are kept case-sensitive, so with duplicate names the later bind overwrites the
            // earlier one.
            map.put(bind.getName(), dataValue);
        }

        return Collections.unmodifiableMap(map);
    }

}
