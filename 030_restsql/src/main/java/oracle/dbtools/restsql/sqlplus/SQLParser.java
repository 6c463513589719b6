/*
 * Contract for splitting one SQL text into an ordered list of statements.
 */
package oracle.dbtools.restsql.sqlplus;

import java.util.List;

public interface SQLParser {

    public List<SQLStmt> parse(String sql);
}
