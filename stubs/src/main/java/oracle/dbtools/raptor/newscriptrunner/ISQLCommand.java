/* Stand-in for the maker's SQL tools script command type: one command of a SQL script. */
package oracle.dbtools.raptor.newscriptrunner;

import java.util.List;

public interface ISQLCommand {

    /** The command text that runs, without its terminator. */
    String getSql();

    /** True for a client command (PROMPT, SET, REM ...) that the database never sees. */
    boolean isClientCommand();

    /** The text as the script wrote it. */
    String getSQLOrig();

    void setSQLOrig(String sql);

    /** The text that runs, after binds or substitution variables were rewritten. */
    String getModifiedSQL();

    void setModifiedSQL(String sql);

    /** Statements run together as one batch, or null. */
    List<String> getBatchStatements();

    void setBatchStatements(List<String> statements);

    SQLCommand.StmtType getStmtType();

    SQLCommand.StmtResultType getResultsType();

    /** The zero-based lines of the script the command starts and ends on. */
    int getStartLine();

    int getEndLine();

    /** The kind of command in words: query, dml, ddl, plsql, sqlplus or other. */
    String getReadableType();
}
