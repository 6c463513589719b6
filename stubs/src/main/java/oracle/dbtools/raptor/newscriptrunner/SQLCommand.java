/* Stand-in for the maker's SQL tools script command: one command of a script with its kind and text. */
package oracle.dbtools.raptor.newscriptrunner;

import java.util.List;

import oracle.dbtools.raptor.newscriptrunner.restricted.Restricted;

public class SQLCommand implements ISQLCommand {

    /** Who runs the command: the database (SQL, PL/SQL), the runner itself (SQLPLUS) or plain JDBC. */
    public enum StmtType {
        G_C_SQL, G_C_PLSQL, G_C_SQLPLUS, G_C_JDBC
    }

    public enum StmtSubType {
        G_S_SELECT, G_S_INSERT, G_S_UPDATE, G_S_DELETE, G_S_MERGE, G_S_DDL, G_S_OTHER
    }

    /** What running it gives: rows, a count of rows changed, or nothing. */
    public enum StmtResultType {
        G_R_QUERY, G_R_DML, G_R_NONE
    }

    /**
     * The stand-in runs every command it is given, so whether the command is executable and the
     * restriction it is under are not kept.
     */
    public SQLCommand(final StmtType stmtType, final StmtSubType stmtSubType, final StmtResultType resultType,
            final boolean executable, final Restricted.Level restrictedLevel) {
        this.stmtType = stmtType;
        this.stmtSubType = stmtSubType;
        this.resultType = resultType;
    }

    @Override
    public String getSql() {
        return modifiedSQL;
    }

    @Override
    public boolean isClientCommand() {
        return stmtType == StmtType.G_C_SQLPLUS;
    }

    @Override
    public String getSQLOrig() {
        return sqlOrig;
    }

    @Override
    public void setSQLOrig(final String sql) {
        this.sqlOrig = sql;
    }

    @Override
    public String getModifiedSQL() {
        return modifiedSQL;
    }

    @Override
    public void setModifiedSQL(final String sql) {
        this.modifiedSQL = sql;
    }

    @Override
    public List<String> getBatchStatements() {
        return batchStatements;
    }

    @Override
    public void setBatchStatements(final List<String> statements) {
        this.batchStatements = statements;
    }

    @Override
    public StmtType getStmtType() {
        return stmtType;
    }

    public StmtSubType getStmtSubType() {
        return stmtSubType;
    }

    @Override
    public StmtResultType getResultsType() {
        return resultType;
    }

    @Override
    public int getStartLine() {
        return startLine;
    }

    @Override
    public int getEndLine() {
        return endLine;
    }

    void setLines(final int startLine, final int endLine) {
        this.startLine = startLine;
        this.endLine = endLine;
    }

    @Override
    public String getReadableType() {
        switch (stmtType) {
            case G_C_SQLPLUS:
                return "sqlplus";
            case G_C_PLSQL:
                return "plsql";
            default:
                break;
        }
        switch (resultType) {
            case G_R_QUERY:
                return "query";
            case G_R_DML:
                return "dml";
            default:
                return stmtSubType == StmtSubType.G_S_DDL ? "ddl" : "other";
        }
    }

    private final StmtType stmtType;

    private final StmtSubType stmtSubType;

    private final StmtResultType resultType;

    private String sqlOrig;

    private String modifiedSQL;

    private List<String> batchStatements;

    private int startLine;

    private int endLine;
}
