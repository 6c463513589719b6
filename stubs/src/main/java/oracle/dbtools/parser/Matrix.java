/* Stand-in for the maker's SQL tools parse chart: a small working replacement that holds what the parser recognized. */
package oracle.dbtools.parser;

import oracle.dbtools.parser.plsql.SqlEarley;

/**
 * What a parse of a token list recognized: the tree over all its tokens, or none when the text
 * does not parse.
 */
public class Matrix {

    private ParseNode root;

    /** An empty chart for a parse by the grammar. */
    public Matrix(SqlEarley grammar) {
    }

    public ParseNode root() {
        return root;
    }

    public void root(ParseNode root) {
        this.root = root;
    }
}
