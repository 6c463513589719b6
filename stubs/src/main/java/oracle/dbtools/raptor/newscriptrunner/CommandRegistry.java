/* Stand-in for the maker's SQL tools command registry: the listeners told when a command starts and ends, and its caches. */
package oracle.dbtools.raptor.newscriptrunner;

import java.sql.Connection;

/**
 * The stand-in registers no command listeners, so beginning and ending a command tells no one;
 * the only cache a script leaves is the variables its context holds.
 */
public class CommandRegistry {

    private CommandRegistry() {
    }

    public static void fireBeginListeners(final Connection conn, final ScriptRunnerContext context, final ISQLCommand cmd) {
    }

    public static void fireEndListeners(final Connection conn, final ScriptRunnerContext context, final ISQLCommand cmd) {
    }

    /**
     * Forgets the variables the script's commands left in the context.
     */
    public static void clearCaches(final Connection conn, final ScriptRunnerContext context) {
        context.getVarMap().clear();
        context.setBatchVarMap(null);
    }
}
