/*
 * Walks a SQLRequest down to single statements. Each SQL text in the request is split by the
 * injected SQLParser, and every resulting SQLStmt is passed, together with the originating
 * request, to the per-statement overload. SQL texts are handled in the order the request returns
 * them.
 */
package oracle.dbtools.restsql.sqlplus;

import oracle.dbtools.rest.script.SQLDependencies;
import oracle.dbtools.rest.script.model.SQLRequest;
import oracle.dbtools.rest.script.model.Script;

public class SQLPlusScriptRunner {

    private final SQLDependencies sqlDeps;
    private final SQLParser sqlParser;

    public SQLPlusScriptRunner(SQLDependencies sqlDeps, SQLParser sqlParser) {
        this.sqlDeps = sqlDeps;
        this.sqlParser = sqlParser;
    }

    public void execute(Script script) {

    }

    public void execute(SQLRequest sqlRequest) {

        for (String sql : sqlRequest.getSQLs()) {
            execute(sql, sqlRequest);
        }

    }

    private void execute(String sql, SQLRequest sqlRequest) {

        // The parser decides statement boundaries; an empty list means that SQL text contributes
        // nothing.
        for (SQLStmt sqlStmt : sqlParser.parse(sql)) {
            execute(sqlStmt, sqlRequest);
        }
    }

    private void execute(SQLStmt sqlStmt, SQLRequest sqlRequest) {


    }
}
