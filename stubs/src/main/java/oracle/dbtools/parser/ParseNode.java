/* Stand-in for the maker's SQL tools parse tree node: a small working replacement. */
package oracle.dbtools.parser;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a parse tree: the tokens {@code [from, to)} it covers, the grammar symbol it stands
 * for, and its children.
 */
public class ParseNode {

    public final int from;
    private int to;
    private final int symbol;
    private final String name;
    private final List<ParseNode> children = new ArrayList<>();

    public ParseNode(int from, int symbol, String name) {
        this.from = from;
        this.to = from;
        this.symbol = symbol;
        this.name = name;
    }

    /** The node ends before the token at the position. */
    public void end(int to) {
        this.to = to;
    }

    public void add(ParseNode child) {
        children.add(child);
    }

    /** Whether the node stands for the symbol. */
    public boolean contains(int symbol) {
        return this.symbol == symbol;
    }

    /** The node and every node below it, parents before their children. */
    public List<ParseNode> descendants() {
        List<ParseNode> nodes = new ArrayList<>();
        nodes.add(this);
        for (ParseNode child : children) {
            nodes.addAll(child.descendants());
        }
        return nodes;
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

    @Override
    public String toString() {
        return "[" + from + "," + to + ") " + name;
    }
}
