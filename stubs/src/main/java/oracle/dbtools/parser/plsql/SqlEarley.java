/* Stand-in for the maker's SQL tools parser: a small working replacement that recognizes SQL statements and check conditions. */
package oracle.dbtools.parser.plsql;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.Matrix;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.Token;

/**
 * Parses a list of tokens as SQL statements separated by {@code ;}. A statement
 * {@code ALTER TABLE t ADD [CONSTRAINT c] CHECK (condition)} is parsed in full (its constraint and
 * its condition: comparisons, {@code IS [NOT] NULL}, {@code [NOT] IN}, {@code [NOT] BETWEEN},
 * {@code [NOT] LIKE}, {@code AND}, {@code OR}, {@code NOT}, brackets, over columns, literals,
 * function calls and arithmetic); any other statement must start with a statement keyword and
 * close its brackets. Text that does not parse has no tree.
 */
public class SqlEarley {

    private static final List<String> SYMBOLS = List.of("sql_statements", "sql_statement", "alter_table", "constraint_clauses",
            "out_of_line_constraint", "condition", "expr");

    private static final SqlEarley INSTANCE = new SqlEarley();

    public static SqlEarley getInstance() {
        return INSTANCE;
    }

    /** The number of a symbol of the grammar, -1 for a name it does not have. */
    public int getSymbol(String name) {
        return SYMBOLS.indexOf(name);
    }

    public void parse(List<LexerToken> src, Matrix matrix) {
        matrix.root(new Parse(src).statements());
    }

    public ParseNode forest(List<LexerToken> src, Matrix matrix) {
        return matrix.root();
    }

    /** One parse of a token list: a recursive descent that fails with {@link Failed} where the text does not parse. */
    private static final class Parse {
        private final List<LexerToken> tokens;
        private int at;

        Parse(List<LexerToken> tokens) {
            this.tokens = tokens;
        }

        ParseNode statements() {
            try {
                ParseNode root = node(0, 0);
                while (at < tokens.size()) {
                    if (accept(";")) {
                        continue;
                    }
                    root.add(statement());
                    if (at < tokens.size()) {
                        expect(";");
                    }
                }
                return close(root);
            } catch (Failed e) {
                return null;
            }
        }

        private ParseNode statement() {
            int from = at;
            String first = word(0);
            if (!STATEMENT_KEYWORDS.contains(first)) {
                throw new Failed();
            }
            ParseNode statement = node(from, 1);
            if (first.equals("ALTER") && word(1).equals("TABLE") && isName(2) && word(3).equals("ADD")) {
                ParseNode alter = node(at, 2);
                at += 4;
                alter.add(constraint());
                statement.add(close(alter));
                if (at < tokens.size() && !peek(";")) {
                    throw new Failed();
                }
            } else {
                int depth = 0;
                while (at < tokens.size() && !(depth == 0 && peek(";"))) {
                    if (peek("(")) {
                        depth++;
                    } else if (peek(")") && --depth < 0) {
                        throw new Failed();
                    }
                    at++;
                }
                if (depth != 0) {
                    throw new Failed();
                }
            }
            return close(statement);
        }

        private ParseNode constraint() {
            ParseNode clauses = node(at, 3);
            ParseNode constraint = node(at, 4);
            if (accept("CONSTRAINT")) {
                name();
            }
            expect("CHECK");
            expect("(");
            constraint.add(condition());
            expect(")");
            clauses.add(close(constraint));
            return close(clauses);
        }

        private ParseNode condition() {
            ParseNode condition = node(at, 5);
            do {
                do {
                    while (accept("NOT")) {
                        // NOT before a condition
                    }
                    predicate(condition);
                } while (accept("AND"));
            } while (accept("OR"));
            return close(condition);
        }

        private void predicate(ParseNode condition) {
            if (peek("(") && bracketHoldsCondition()) {
                at++;
                condition.add(condition());
                expect(")");
                return;
            }
            if (accept("EXISTS")) {
                throw new Failed();
            }
            condition.add(expr());
            boolean not = accept("NOT");
            if (!not && accept("IS")) {
                accept("NOT");
                expect("NULL");
            } else if (accept("IN")) {
                expect("(");
                do {
                    condition.add(expr());
                } while (accept(","));
                expect(")");
            } else if (accept("BETWEEN")) {
                condition.add(expr());
                expect("AND");
                condition.add(expr());
            } else if (accept("LIKE")) {
                condition.add(expr());
            } else if (!not && comparison()) {
                condition.add(expr());
            } else {
                throw new Failed();
            }
        }

        /** Whether the bracket at the position encloses a condition rather than an expression. */
        private boolean bracketHoldsCondition() {
            int saved = at;
            try {
                at++;
                condition();
                expect(")");
                return !(comparisonAhead() || peek("IS") || peek("IN") || peek("BETWEEN") || peek("LIKE") || peek("NOT")
                        || ARITHMETIC.contains(text(0)));
            } catch (Failed e) {
                return false;
            } finally {
                at = saved;
            }
        }

        private boolean comparisonAhead() {
            int saved = at;
            boolean comparison = comparison();
            at = saved;
            return comparison;
        }

        private boolean comparison() {
            String first = text(0);
            String second = at + 1 < tokens.size() && tokens.get(at + 1).begin == tokens.get(at).begin + 1 ? text(1) : "";
            if (Set.of("<=", ">=", "<>", "!=", "^=").contains(first + second)) {
                at += 2;
                return true;
            }
            if (first.equals("=") || first.equals("<") || first.equals(">")) {
                at++;
                return true;
            }
            return false;
        }

        private ParseNode expr() {
            ParseNode expr = node(at, 6);
            term();
            while (ARITHMETIC.contains(text(0))) {
                if (text(0).equals("|")) {
                    expect("|");
                }
                at++;
                term();
            }
            return close(expr);
        }

        private void term() {
            if (accept("-") || accept("+")) {
                term();
            } else if (accept("(")) {
                expr();
                expect(")");
            } else if (at < tokens.size() && (type(0) == Token.DIGITS || type(0) == Token.QUOTED_STRING)) {
                at++;
                if (type(-1) == Token.DIGITS && peek(".") && type(1) == Token.DIGITS) {
                    at += 2;
                }
            } else if (accept("NULL")) {
                return;
            } else if (accept("CASE")) {
                throw new Failed();
            } else {
                name();
                while (accept(".")) {
                    name();
                }
                if (accept("(")) {
                    if (!accept(")")) {
                        do {
                            expr();
                        } while (accept(","));
                        expect(")");
                    }
                }
            }
        }

        private void name() {
            if (!isName(0)) {
                throw new Failed();
            }
            at++;
        }

        private boolean isName(int offset) {
            return at + offset < tokens.size() && (type(offset) == Token.DQUOTED_STRING
                    || (type(offset) == Token.IDENTIFIER && !RESERVED.contains(word(offset))));
        }

        private ParseNode node(int from, int symbol) {
            return new ParseNode(from, symbol, SYMBOLS.get(symbol));
        }

        /** The node, ended at the position reached. */
        private ParseNode close(ParseNode node) {
            node.end(at);
            return node;
        }

        private String text(int offset) {
            return at + offset < tokens.size() && at + offset >= 0 ? tokens.get(at + offset).content : "";
        }

        private String word(int offset) {
            return at + offset < tokens.size() && type(offset) == Token.IDENTIFIER ? text(offset).toUpperCase(Locale.ROOT) : "";
        }

        private Token type(int offset) {
            return tokens.get(at + offset).type;
        }

        private boolean peek(String text) {
            return at < tokens.size() && text(0).equalsIgnoreCase(text) && (type(0) == Token.OPERATION || type(0) == Token.IDENTIFIER);
        }

        private boolean accept(String text) {
            if (peek(text)) {
                at++;
                return true;
            }
            return false;
        }

        private void expect(String text) {
            if (!accept(text)) {
                throw new Failed();
            }
        }
    }

    /** Where the text does not parse. */
    private static final class Failed extends RuntimeException {
        private static final long serialVersionUID = 1L;

        Failed() {
            super(null, null, false, false);
        }
    }

    private static final Set<String> STATEMENT_KEYWORDS = Set.of("SELECT", "WITH", "INSERT", "UPDATE", "DELETE", "MERGE", "CREATE",
            "ALTER", "DROP", "TRUNCATE", "GRANT", "REVOKE", "COMMENT", "RENAME", "BEGIN", "DECLARE", "COMMIT", "ROLLBACK", "CALL");

    private static final Set<String> RESERVED = Set.of("AND", "OR", "NOT", "IS", "NULL", "IN", "BETWEEN", "LIKE", "CHECK",
            "CONSTRAINT", "SELECT", "FROM", "WHERE", "TABLE", "ADD");

    private static final Set<String> ARITHMETIC = Set.of("+", "-", "*", "/", "|");
}
