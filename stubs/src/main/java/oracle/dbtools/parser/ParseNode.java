/* Stand-in for the maker's SQL parser parse tree node: a small working replacement. */
package oracle.dbtools.parser;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a parse tree: the grammar symbol it stands for and the tokens it covers
 * ({@code from} inclusive, {@code to} exclusive).
 */
public class ParseNode {

    public final int from;
    public final int to;
    private final int symbol;
    private final String name;
    private final List<ParseNode> children;

    public ParseNode(int from, int to, int symbol, String name, List<ParseNode> children) {
        this.from = from;
        this.to = to;
        this.symbol = symbol;
        this.name = name;
        this.children = children;
    }

    /** Whether the node stands for the symbol. */
    public boolean contains(int symbol) {
        return this.symbol == symbol;
    }

    /** This node and every node beneath it, parents before their children. */
    public List<ParseNode> descendants() {
        List<ParseNode> all = new ArrayList<>();
        all.add(this);
        for (ParseNode child : children) {
            all.addAll(child.descendants());
        }
        return all;
    }

    public void printTree() {
        print("");
    }

    private void print(String indent) {
        System.out.println(indent + "[" + from + "," + to + ") " + name);
        for (ParseNode child : children) {
            child.print(indent + "  ");
        }
    }
}
