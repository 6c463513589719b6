/*
 * Rewrites a statement that uses named binds, such as :name or :"Quoted Name", into one using ?
 * placeholders, and records the names in statement order. All work runs in the constructor. A
 * single forward scan reads a two-character window (c1 at pos, c2 at pos+1, 0 past the end), skips
 * blanks, comments, string literals and quoted identifiers, and pushes each bind's span onto a
 * stack. The spans are then replaced in the buffer, and the two accessors only return the results.
 */
package oracle.dbtools.common.stmt;

import java.util.ArrayDeque;
import java.util.LinkedList;
import java.util.List;

import oracle.dbtools.common.util.CharSequenceMixin;

final class NamedBindsParser {

    NamedBindsParser(String byNameStatement) {
        this.byNameStatement = byNameStatement;
        this.buffer = new StringBuilder(byNameStatement);
        this.len = buffer.length();
        this.regions = new ArrayDeque<>();
        this.byIndexStatement = byNameStatement;
        this.namesByOrder = new LinkedList<>();
        // Starting at -2 lets the pop() below leave pos at -1 with c2 holding the first character,
        // so the scan's first pop() lands on index 0.
        this.pos = -2;
        this.c1 = 0;
        this.c2 = 0;
        pop();
        parseStatement();
    }

    String toIndexBasedBinds() {
        return byIndexStatement;
    }

    List<String> namedBindsByIndex() {
        // Returns the parser's own list. A name used twice, as in :a + :a, appears twice.
        return namesByOrder;
    }

    private int pop() {
        int prevPos = this.pos++;
        this.c1 = this.c2;
        this.c2 = this.pos + 1 < this.len ? this.buffer.charAt(this.pos + 1) : 0;
        return prevPos;
    }

    private void pushBack() {
        // Steps back one character so the main loop sees again the character that ended a bind;
        // pos must be at least 1.
        this.pos -= 1;
        this.c2 = this.c1;
        this.c1 = this.buffer.charAt(this.pos);
    }

    private static boolean isBindFirstChar(char ch) {
        return Character.isLetter(ch) || Character.isDigit(ch);
    }

    private static boolean isBindChar(char ch) {
        switch (ch) {
        case '_':
        case '$':
        case '#':
            return true;
        default:
            return isBindFirstChar(ch);
        }
    }

    private void parseStatement() {
        int prevPos;
        boolean stringLiteral;
        boolean prevStringLiteral = false;
        do {
            prevPos = popBlankSpace();
            switch (this.c1) {
            case '\'':
                parseStringLiteral();
                stringLiteral = true;
                break;
            case '"':
                parseQuotedIdentifier();
                stringLiteral = false;
                break;
            case ':':
                // A colon whose previous significant token was a string literal, as in 'x' :y, is
                // left as text.
                if (!prevStringLiteral) {
                    parseBindIndentifier();
                }
                stringLiteral = false;
                break;
            case '\\':
                stringLiteral = false;
                switch (c2) {
                case ':':
                    // A backslash consumes the colon after it, so that colon is not read as a
                    // bind; the backslash itself stays in the output.
                    prevPos = pop();
                    break;
                default:
                    break;
                }
                break;
            default:
                stringLiteral = false;
                break;
            }
            prevStringLiteral = stringLiteral;
        } while (this.c1 != 0 && this.pos > prevPos);

        final LinkedList<String> binds = new LinkedList<>();
        // Regions come off the stack last-found first, so replacing from the end keeps earlier
        // offsets valid, and addFirst restores statement order. For "select :a, :bb from t", spans
        // 11..14 and then 7..9 become ?, giving "select ?, ? from t" with names a then bb.
        while (!this.regions.isEmpty()) {
            final ReplacementRegion region = this.regions.pop();
            buffer.replace(region.getStart(), region.getEnd(), "?");
            binds.addFirst(region.toString());
        }
        this.byIndexStatement = this.buffer.toString();
        this.namesByOrder = binds;
    }

    private void parseBindIndentifier() {
        final int colonPos = this.pos;
        int fromPos = this.pos;
        State localState = State.STATEMENT;
        int prevPos;
        do {
            // Only the step right after the colon skips blanks and comments, so ": name" is also a
            // bind and its whole span from the colon is replaced.
            if (this.pos == colonPos) {
                prevPos = popBlankSpace();
            } else {
                prevPos = pop();
            }
            switch (localState) {
            case NAMED_BIND:
                if (!isBindChar(this.c1)) {
                    this.regions.push(new ReplacementRegion(
                            this.buffer.subSequence(fromPos, this.pos), colonPos, this.pos));
                    // The character that ended the name is not part of it. At the end of the text
                    // c1 is 0, so a trailing name also ends here, with its end at the text length.
                    pushBack();
                    return;
                }
                break;
            default:
                if (this.c1 == '"') {
                    final CharSequence csq = parseQuotedBindIndentifier();
                    if (csq.length() > 0) {
                        // The name keeps its double quotes, and the span runs through the closing
                        // quote. An empty, unterminated or multi-line quoted name records no bind.
                        this.regions.push(new ReplacementRegion("\"" + csq + "\"", colonPos, this.pos + 1));
                    }
                    return;
                } else if (isBindFirstChar(this.c1)) {
                    fromPos = this.pos;
                    localState = State.NAMED_BIND;
                    break;
                } else {
                    // Anything else after the colon, as in x := 1, is not a bind, and the colon
                    // stays.
                    pushBack();
                    return;
                }
            }
        } while (this.c1 != 0 && this.pos > prevPos);
    }

    private CharSequence parseQuotedBindIndentifier() {
        final int doubleQuotePos = this.pos;
        if (parseQuotedIdentifier()) {
            return this.buffer.subSequence(doubleQuotePos + 1, this.pos);
        } else {
            return "";
        }
    }

    private boolean parseQuotedIdentifier() {
        int prevPos;
        boolean isValid = false;
        do {
            prevPos = pop();
            switch (c1) {
            case '"':
                // This case falls through: a closing quote returns true, while a CR or LF found
                // first returns false, so a quoted identifier must end on its own line.
                isValid = true;
            case '\r':
            case '\n':
                return isValid;
            default:
                break;
            }
        } while (c1 != 0 && this.pos > prevPos);
        return isValid;
    }

    private void parseStringLiteral() {
        int prevPos;
        do {
            prevPos = pop();
            switch (c1) {
            case '\'':
                switch (c2) {
                // Two quotes in a row, as in 'it''s', are an escaped quote, so the second one is
                // consumed and the scan goes on. A single quote ends the literal with c1 on it.
                case '\'':
                    prevPos = pop();
                    break;
                default:
                    return;
                }
            default:
                break;
            }
        } while (c1 != 0 && this.pos > prevPos);
    }

    private int popBlankSpace() {
        int prevPos;
        State localState = State.STATEMENT;
        do {
            prevPos = pop();
            switch (localState) {
            case MULTI_LINE_COMMENT:
                switch (c1) {
                case '*':
                    switch (c2) {
                    case '/':
                        prevPos = pop();
                        localState = State.STATEMENT;
                        break;
                    default:
                        break;
                    }
                    break;
                case 0:
                    localState = State.STATEMENT;
                    break;
                default:
                    break;
                }
                break;
            case SINGLE_LINE_COMMENT:
                switch (c1) {
                case '\r':
                case '\n':
                case 0:
                    localState = State.STATEMENT;
                    break;
                default:
                    break;
                }
                break;
            default:
                switch (c1) {
                case '-':
                    switch (c2) {
                    case '-':
                        prevPos = pop();
                        localState = State.SINGLE_LINE_COMMENT;
                        break;
                    default:
                        return prevPos;
                    }
                    break;
                case '/':
                    switch (c2) {
                    case '*':
                        prevPos = pop();
                        localState = State.MULTI_LINE_COMMENT;
                        break;
                    default:
                        return prevPos;
                    }
                    break;
                default:
                    if (!Character.isWhitespace(c1)) {
                        return prevPos;
                    }
                    break;
                }
                break;
            }
        } while (c1 != 0 && this.pos > prevPos);
        return prevPos;
    }

    enum State {
        MULTI_LINE_COMMENT, NAMED_BIND, SINGLE_LINE_COMMENT, STATEMENT, STRING_LITERAL
    }

    private static class ReplacementRegion extends CharSequenceMixin {
        private ReplacementRegion(CharSequence csq, int start, int end) {
            super(csq);
            this.start = start;
            this.end = end;
        }

        private static final long serialVersionUID = 7147250209265553303L;

        final int getStart() {
            return start;
        }

        final int getEnd() {
            return end;
        }

        private final int start;
        private final int end;
    }

    private final String byNameStatement;
    private final transient StringBuilder buffer;
    private final transient int len;
    private final transient ArrayDeque<ReplacementRegion> regions;
    private transient int pos;
    private transient char c1;
    private transient char c2;
    private transient List<String> namesByOrder;
    private transient String byIndexStatement;
}
