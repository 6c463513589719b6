/* Stand-in for the maker's SQL parser: a small working replacement that recognizes the DDL a data model is written in (tables, columns, constraints, indexes, comments, sequences, simple views and drops) and check conditions, and builds its parse tree. */
package oracle.dbtools.parser.plsql;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BooleanSupplier;

import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.Matrix;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.Token;

/**
 * A parser of SQL statements separated by {@code ;}. The tree's root is {@code sql_statements}
 * (or the one {@code sql_statement}); the symbols are named as in the grammar below, e.g.
 * {@code sql_statement}, {@code constraint_clauses}, {@code out_of_line_constraint},
 * {@code column_definition}, {@code condition}. It works by recursive descent with backtracking
 * and keeps the furthest token it tried, where a wrong statement goes wrong.
 */
public class SqlEarley {

    private static final List<String> SYMBOLS = Arrays.asList("sql_statements", "sql_statement", "create_table",
            "column_definition", "datatype", "inline_constraint", "out_of_line_constraint", "references_clause",
            "alter_table", "constraint_clauses", "column_clauses", "create_index", "create_sequence", "create_view",
            "query", "drop", "comment", "condition", "expr", "name");

    private static final Set<String> RESERVED = new HashSet<>(Arrays.asList("ADD", "ALTER", "AND", "AS", "BETWEEN",
            "BY", "CHECK", "CONSTRAINT", "CREATE", "DEFAULT", "DROP", "FOREIGN", "FROM", "GROUP", "IN", "IS", "LIKE",
            "MODIFY", "NOT", "NULL", "ON", "OR", "ORDER", "PRIMARY", "REFERENCES", "SELECT", "TABLE", "UNIQUE",
            "WHERE", "WITH", "ENABLE", "DISABLE", "USING"));

    private static final SqlEarley INSTANCE = new SqlEarley();

    public static SqlEarley getInstance() {
        return INSTANCE;
    }

    /** The number of the grammar symbol, -1 for a name the grammar does not have. */
    public int getSymbol(String name) {
        return SYMBOLS.indexOf(name);
    }

    public void parse(List<LexerToken> src, Matrix matrix) {
        Parse parse = new Parse(src);
        ParseNode root = src.isEmpty() ? null : parse.statements();
        matrix.set(root, parse.furthest);
    }

    /** The tree of the last parse into the matrix, null when the tokens did not parse. */
    public ParseNode forest(List<LexerToken> src, Matrix matrix) {
        // Unlike the real parser, which builds the tree from the chart of a parse over the tokens,
        // this stub ignores the token list and hands back whatever tree the last parse call stored
        // in the matrix, so it gives null unless parse ran on the same matrix first.
        return matrix.root();
    }

    private static final class Parse {

        private final List<LexerToken> src;
        private int pos;
        int furthest;
        private List<ParseNode> kids = new ArrayList<>();

        Parse(List<LexerToken> src) {
            this.src = src;
        }

        ParseNode statements() {
            boolean ok = rule("sql_statements", () -> statement() && many(() -> op(";") && opt(this::statement)));
            if (!ok || pos != src.size()) {
                furthest = Math.max(furthest, pos);
                return null;
            }
            return kids.get(0);
        }

        boolean statement() {
            return rule("sql_statement", () -> alt(this::createTable, this::alterTable, this::createIndex,
                    this::createSequence, this::createView, this::drop, this::comment));
        }

        boolean createTable() {
            return rule("create_table", () -> kw("CREATE") && opt(() -> kw("GLOBAL", "TEMPORARY")) && kw("TABLE")
                    && name() && op("(") && list(() -> alt(this::outOfLineConstraint, this::columnDefinition))
                    && op(")") && opt(() -> kw("TABLESPACE") && name()));
        }

        boolean columnDefinition() {
            return rule("column_definition", () -> identifier() && datatype()
                    && opt(() -> kw("DEFAULT") && expr()) && many(this::inlineConstraint));
        }

        boolean datatype() {
            return rule("datatype", () -> identifier() && many(this::identifier)
                    && opt(() -> op("(") && digits() && opt(() -> op(",") && opt(() -> op("-")) && digits())
                            && opt(() -> alt(() -> kw("BYTE"), () -> kw("CHAR"))) && op(")"))
                    && opt(() -> kw("WITH") && opt(() -> kw("LOCAL")) && kw("TIME", "ZONE")));
        }

        boolean inlineConstraint() {
            return rule("inline_constraint", () -> opt(() -> kw("CONSTRAINT") && name())
                    && alt(() -> kw("NOT", "NULL"), () -> kw("NULL"), () -> kw("PRIMARY", "KEY"), () -> kw("UNIQUE"),
                            () -> kw("CHECK") && op("(") && condition() && op(")"), this::referencesClause)
                    && state());
        }

        boolean outOfLineConstraint() {
            return rule("out_of_line_constraint", () -> opt(() -> kw("CONSTRAINT") && name())
                    && alt(() -> kw("PRIMARY", "KEY") && columns() && opt(() -> kw("USING", "INDEX") && opt(this::name)),
                            () -> kw("UNIQUE") && columns(),
                            () -> kw("CHECK") && op("(") && condition() && op(")"),
                            () -> kw("FOREIGN", "KEY") && columns() && referencesClause())
                    && state());
        }

        boolean state() {
            return opt(() -> alt(() -> kw("ENABLE"), () -> kw("DISABLE")));
        }

        boolean referencesClause() {
            return rule("references_clause", () -> kw("REFERENCES") && name() && opt(this::columns)
                    && opt(() -> kw("ON", "DELETE") && alt(() -> kw("CASCADE"), () -> kw("SET", "NULL"))));
        }

        boolean columns() {
            return op("(") && list(this::identifier) && op(")");
        }

        boolean alterTable() {
            return rule("alter_table", () -> kw("ALTER", "TABLE") && name()
                    && alt(this::constraintClauses, this::columnClauses)
                    && many(() -> alt(this::constraintClauses, this::columnClauses)));
        }

        boolean constraintClauses() {
            return rule("constraint_clauses", () -> alt(
                    () -> kw("ADD") && op("(") && list(this::outOfLineConstraint) && op(")"),
                    () -> kw("ADD") && outOfLineConstraint(),
                    () -> kw("DROP", "CONSTRAINT") && name() && opt(() -> kw("CASCADE")),
                    () -> kw("DROP", "PRIMARY", "KEY"),
                    () -> kw("RENAME", "CONSTRAINT") && name() && kw("TO") && name()));
        }

        boolean columnClauses() {
            return rule("column_clauses", () -> alt(
                    () -> kw("ADD") && op("(") && list(this::columnDefinition) && op(")"),
                    () -> kw("ADD") && columnDefinition(),
                    () -> kw("MODIFY") && op("(") && list(this::columnModification) && op(")"),
                    () -> kw("MODIFY") && columnModification(),
                    () -> kw("DROP", "COLUMN") && identifier(),
                    () -> kw("RENAME", "COLUMN") && identifier() && kw("TO") && identifier()));
        }

        boolean columnModification() {
            return identifier() && opt(this::datatype) && opt(() -> kw("DEFAULT") && expr())
                    && many(this::inlineConstraint);
        }

        boolean createIndex() {
            return rule("create_index", () -> kw("CREATE") && opt(() -> alt(() -> kw("UNIQUE"), () -> kw("BITMAP")))
                    && kw("INDEX") && name() && kw("ON") && name() && op("(")
                    && list(() -> expr() && opt(() -> alt(() -> kw("ASC"), () -> kw("DESC")))) && op(")")
                    && opt(() -> kw("TABLESPACE") && name()));
        }

        boolean createSequence() {
            return rule("create_sequence", () -> kw("CREATE", "SEQUENCE") && name() && many(() -> alt(
                    () -> kw("START", "WITH") && number(), () -> kw("INCREMENT", "BY") && number(),
                    () -> kw("MINVALUE") && number(), () -> kw("MAXVALUE") && number(),
                    () -> kw("CACHE") && number(), () -> kw("NOCACHE"), () -> kw("CYCLE"), () -> kw("NOCYCLE"),
                    () -> kw("ORDER"), () -> kw("NOORDER"))));
        }

        boolean createView() {
            return rule("create_view", () -> kw("CREATE") && opt(() -> kw("OR", "REPLACE")) && kw("VIEW") && name()
                    && opt(this::columns) && kw("AS") && query());
        }

        boolean query() {
            return rule("query", () -> kw("SELECT") && opt(() -> kw("DISTINCT"))
                    && alt(() -> op("*"), () -> list(() -> alt(() -> name() && op(".") && op("*"),
                            () -> expr() && opt(() -> opt(() -> kw("AS")) && identifier()))))
                    && kw("FROM") && list(() -> name() && opt(this::identifier))
                    && opt(() -> kw("WHERE") && condition())
                    && opt(() -> kw("GROUP", "BY") && list(this::expr))
                    && opt(() -> kw("ORDER", "BY")
                            && list(() -> expr() && opt(() -> alt(() -> kw("ASC"), () -> kw("DESC"))))));
        }

        boolean drop() {
            return rule("drop", () -> kw("DROP") && alt(
                    () -> kw("TABLE") && name() && opt(() -> kw("CASCADE", "CONSTRAINTS")) && opt(() -> kw("PURGE")),
                    () -> alt(() -> kw("INDEX"), () -> kw("VIEW"), () -> kw("SEQUENCE")) && name()));
        }

        boolean comment() {
            return rule("comment", () -> kw("COMMENT", "ON")
                    && alt(() -> kw("TABLE") && name(), () -> kw("COLUMN") && name())
                    && kw("IS") && token(Token.QUOTED_STRING));
        }

        boolean condition() {
            return rule("condition", () -> andCondition() && many(() -> kw("OR") && andCondition()));
        }

        boolean andCondition() {
            return notCondition() && many(() -> kw("AND") && notCondition());
        }

        boolean notCondition() {
            return alt(() -> kw("NOT") && notCondition(), this::predicate);
        }

        boolean predicate() {
            return alt(() -> op("(") && condition() && op(")"), () -> expr() && comparison(), this::functionCall);
        }

        boolean comparison() {
            return alt(() -> compare() && expr(),
                    () -> kw("IS") && opt(() -> kw("NOT")) && kw("NULL"),
                    () -> opt(() -> kw("NOT")) && alt(
                            () -> kw("IN") && op("(") && list(this::expr) && op(")"),
                            () -> kw("BETWEEN") && expr() && kw("AND") && expr(),
                            () -> kw("LIKE") && expr()));
        }

        boolean compare() {
            return alt(() -> op("<") && op(">"), () -> op("<") && op("="), () -> op(">") && op("="),
                    () -> op("!") && op("="), () -> op("^") && op("="), () -> op("="), () -> op("<"), () -> op(">"));
        }

        boolean expr() {
            return rule("expr", () -> term() && many(() -> alt(() -> op("+"), () -> op("-"), () -> op("|") && op("|"))
                    && term()));
        }

        boolean term() {
            return factor() && many(() -> alt(() -> op("*"), () -> op("/")) && factor());
        }

        boolean factor() {
            return alt(() -> alt(() -> op("-"), () -> op("+")) && factor(), this::number, () -> token(Token.QUOTED_STRING),
                    () -> kw("NULL"), this::functionCall, this::name, () -> op("(") && expr() && op(")"));
        }

        boolean functionCall() {
            return identifier() && op("(") && opt(() -> alt(() -> op("*"), () -> list(this::expr))) && op(")");
        }

        boolean number() {
            return alt(() -> digits() && opt(() -> op(".") && opt(this::digits)), () -> op(".") && digits());
        }

        boolean digits() {
            return token(Token.DIGITS);
        }

        /** A name, qualified by its schema (or table) where written so. */
        boolean name() {
            return rule("name", () -> identifier() && many(() -> op(".") && identifier()));
        }

        boolean identifier() {
            if (pos < src.size()) {
                LexerToken token = src.get(pos);
                if (token.type == Token.DQUOTED_STRING || token.type == Token.IDENTIFIER
                        && !RESERVED.contains(token.content.toUpperCase(Locale.ROOT))) {
                    pos++;
                    return true;
                }
            }
            return miss();
        }

        boolean token(Token type) {
            if (pos < src.size() && src.get(pos).type == type) {
                pos++;
                return true;
            }
            return miss();
        }

        /** The keywords, one after the other. */
        boolean kw(String... words) {
            for (String word : words) {
                if (pos < src.size() && src.get(pos).type == Token.IDENTIFIER
                        && src.get(pos).content.equalsIgnoreCase(word)) {
                    pos++;
                } else {
                    return miss();
                }
            }
            return true;
        }

        boolean op(String operator) {
            if (pos < src.size() && src.get(pos).type == Token.OPERATION && src.get(pos).content.equals(operator)) {
                pos++;
                return true;
            }
            return miss();
        }

        private boolean miss() {
            furthest = Math.max(furthest, pos);
            return false;
        }

        /** A node of the symbol over what the body takes; nothing is taken when the body fails. */
        boolean rule(String symbol, BooleanSupplier body) {
            int from = pos;
            List<ParseNode> outer = kids;
            kids = new ArrayList<>();
            boolean ok = body.getAsBoolean();
            List<ParseNode> mine = kids;
            kids = outer;
            if (!ok) {
                pos = from;
                return false;
            }
            kids.add(new ParseNode(from, pos, SYMBOLS.indexOf(symbol), symbol, mine));
            return true;
        }

        /** The first alternative that succeeds. */
        boolean alt(BooleanSupplier... alternatives) {
            for (BooleanSupplier alternative : alternatives) {
                int from = pos;
                int nodes = kids.size();
                if (alternative.getAsBoolean()) {
                    return true;
                }
                pos = from;
                kids.subList(nodes, kids.size()).clear();
            }
            return false;
        }

        boolean opt(BooleanSupplier body) {
            alt(body);
            return true;
        }

        /** The body as often as it succeeds, none or more times. */
        boolean many(BooleanSupplier body) {
            int from = pos;
            while (alt(body) && pos > from) {
                from = pos;
            }
            return true;
        }

        /** Items separated by commas, one or more. */
        boolean list(BooleanSupplier item) {
            return item.getAsBoolean() && many(() -> op(",") && item.getAsBoolean());
        }
    }
}
