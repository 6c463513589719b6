/*
 * Builds query Bind objects from SQLBinds. Each Bind takes its bind's name, data type and first
 * input value. The bind mode is translated through a fixed four-entry table. Results are keyed by
 * upper-cased name.
 */
package oracle.dbtools.restsql.util.binds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.common.util.Collections;
import oracle.dbtools.raptor.datatypes.DataValue;
import oracle.dbtools.raptor.query.Bind;
import oracle.dbtools.rest.script.model.bind.SQLBind;

public class CommonBindConverter implements BindConverter<Bind> {

    private final List<SQLBind> sqlBinds;

    public CommonBindConverter(List<SQLBind> sqlBinds) {
        this.sqlBinds = sqlBinds;
    }

    /**
     * Convenience for converting a single bind.
     */
    public CommonBindConverter(SQLBind sqlBind) {
        List<SQLBind> sqlBinds = new ArrayList<SQLBind>();
        sqlBinds.add(sqlBind);
        this.sqlBinds = sqlBinds;
    }

    @Override
    public Map<String, Bind> convertToMap() {
        Map<String, Bind> binds = new HashMap<String, Bind>();

        for (SQLBind sqlBind : sqlBinds) {
            DataValue dataValue = null;
            // Binds without input values get a null value.
            if (sqlBind.getInDataValues().size() > 0) {
                dataValue = sqlBind.getInDataValues().get(0);
            }
            Bind bindVar = new Bind(sqlBind.getName(), sqlBind.getDataType(), dataValue,
                    bindModeMap.get(sqlBind.getMode()));
            // The key is upper-cased but the Bind keeps the original name, so "empId" and "EMPID"
            // collide and the later bind wins.
            binds.put(sqlBind.getName().toUpperCase(), bindVar);
        }

        return binds;
    }

    /**
     * Built once at class initialisation and shared by all instances.
     */
    private static final Map<SQLBind.BindMode, Bind.Mode> bindModeMap = getBindModeMap();

    private static Map<SQLBind.BindMode, Bind.Mode> getBindModeMap() {

        Map<SQLBind.BindMode, Bind.Mode> bindModeMap = new HashMap<SQLBind.BindMode, Bind.Mode>();

        bindModeMap.put(SQLBind.BindMode.IN, Bind.Mode.IN);
        bindModeMap.put(SQLBind.BindMode.INOUT, Bind.Mode.INOUT);
        bindModeMap.put(SQLBind.BindMode.OUT, Bind.Mode.OUT);
        bindModeMap.put(SQLBind.BindMode.RETURNING, Bind.Mode.RETURNING);

        return Collections.unmodifiableMap(bindModeMap);
    }
}
