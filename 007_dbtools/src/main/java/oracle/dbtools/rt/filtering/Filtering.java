/*
 * Names the query-string parameter that carries a filter and rewrites link columns of a result row
 * so that links keep the current request's filter. hyperlinks returns the row untouched unless the
 * X-APEX-QUERY_FILTER header is present; otherwise it copies every column into a new row.
 */
package oracle.dbtools.rt.filtering;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.common.query.ResultRow;
import oracle.dbtools.common.query.ResultRows;
import oracle.dbtools.common.util.QueryString;
import oracle.dbtools.rt.web.RequestEntity;

public class Filtering {

    public static String filterParameter() {
        return "q";
    }

    public static ResultRow hyperlinks(RequestEntity request, ResultRow row) {
        if (request.headers().header("X-APEX-QUERY_FILTER") == null)
            return row;
        List<ResultRows.ResultColumn> columns = new ArrayList<ResultRows.ResultColumn>();
        String filterParameterName = filterParameter();
        String filter = request.headers().header("X-APEX-QUERY_FILTER").value();
        // Row columns are 1-based, so the loop runs from 1 to size inclusive.
        for (int i = 1; i <= row.size(); i++) {
            String name = row.name(i);
            Object value = row.get(i);
            ResultRows.ResultColumn currentColumn = null;
            // Columns whose name starts with '$' are treated as links. Their value must be a
            // String, and its filter parameter is replaced with the header's filter value.
            if ( (name != null) && (name.startsWith("$") ) ) {
                QueryString existing = QueryString.parse((String) value);
                existing = existing.replace(filterParameterName, filter);
                currentColumn = ResultRows.column(name, existing.toString());
            }
            else {
                currentColumn = ResultRows.column(name, value);
            }
            columns.add(currentColumn);
        }
        return ResultRows.row(columns);
    }

}
