/* Stand-in for the maker's SQL tools script runner restrictions (the level a runner is restricted to): a small working replacement. */
package oracle.dbtools.raptor.newscriptrunner.restricted;

/**
 * The level a script runner runs at; R4, the most restricted, runs SQL and PL/SQL and no command
 * that reaches the host or its files. The stand-in runner never runs such commands.
 */
public class RunnerRestrictedLevel {

    public enum Level {
        R4
    }

    private RunnerRestrictedLevel() {
    }
}
