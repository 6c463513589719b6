/* Stand-in for the maker's SQL parser chart: a small working replacement that holds the outcome of one parse. */
package oracle.dbtools.parser;

import oracle.dbtools.parser.plsql.SqlEarley;

/**
 * What a parse of one token list found: its tree (null when the tokens are no statement of the
 * grammar) and how far the parse came.
 */
public class Matrix {

    final SqlEarley parser;
    ParseNode root;
    int furthest;

    public Matrix(SqlEarley parser) {
        this.parser = parser;
    }

    /** The index of the first token the parse could not take (the token count when it ran out of text). */
    public int lastParsedPosition() {
        return furthest;
    }

    /** The outcome of a parse, set by the parser. */
    public void set(ParseNode root, int furthest) {
        this.root = root;
        this.furthest = furthest;
    }

    public ParseNode root() {
        return root;
    }
}
