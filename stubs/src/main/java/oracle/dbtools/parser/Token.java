/* Stand-in for the maker's SQL tools parser token kinds: a small working replacement. */
package oracle.dbtools.parser;

/**
 * The kinds of lexical token of SQL text.
 */
public enum Token {
    IDENTIFIER, DIGITS, QUOTED_STRING, DQUOTED_STRING, OPERATION, COMMENT, WS
}
