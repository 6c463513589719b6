/* Stand-in for the maker's SQL tools script runner restrictions (how far a command is restricted): a small working replacement. */
package oracle.dbtools.raptor.newscriptrunner.restricted;

/**
 * The restriction a command is under; NONE lets it run at every runner level.
 */
public class Restricted {

    public enum Level {
        NONE
    }

    private Restricted() {
    }
}
