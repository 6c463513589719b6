/* Stand-in for the maker's SQL tools script command type: one command of a SQL script. */
package oracle.dbtools.raptor.newscriptrunner;

public interface ISQLCommand {

    /** The command text, without its terminator. */
    String getSql();

    /** True for a client command (PROMPT, SET, REM ...) that the database never sees. */
    boolean isClientCommand();
}
