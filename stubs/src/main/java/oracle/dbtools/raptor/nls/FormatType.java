/* Stand-in for the maker's SQL tools national language settings (which date format is asked for): a small working replacement. */
package oracle.dbtools.raptor.nls;

/**
 * PREFERRED is the session's own format, GENERIC a fixed one that any reader understands.
 */
public enum FormatType {
    PREFERRED, GENERIC
}
