/* Stand-in for the maker's SQL tools result formatting (the rows a formatter prints): a small working replacement. */
package oracle.dbtools.raptor.format;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The rows of a result set, at most {@code limit} of them (0: all).
 */
public class ResultSetFormatterWrapper {

    private final ResultSet resultSet;

    private final int limit;

    private int read;

    public ResultSetFormatterWrapper(ResultSet resultSet, int limit) {
        this.resultSet = resultSet;
        this.limit = limit;
    }

    ResultSet getResultSet() {
        return resultSet;
    }

    /** Moves to the next row; false after the last row or the limit. */
    boolean next() throws SQLException {
        if (limit > 0 && read >= limit) {
            return false;
        }
        boolean more = resultSet.next();
        if (more) {
            read++;
        }
        return more;
    }
}
