/* Stand-in for the maker's SQL tools result formatting (rows as JSON): a small working replacement. */
package oracle.dbtools.raptor.format;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.charset.Charset;

import oracle.dbtools.raptor.newscriptrunner.JSONWrapBufferedOutputStream;

/**
 * Rows as JSON objects, column label to value. At the top level the rows of one result form a
 * document {@code {"items":[...]}}; otherwise only the objects are written, comma-separated across
 * every result printed, for the caller to wrap.
 */
public class JSONFormatter extends ResultFormatterBase {

    private boolean topLevel = true;

    private boolean first = true;

    public JSONFormatter(OutputStream out, Charset encoding) {
        super(out, encoding);
    }

    public void setTopLevel(boolean topLevel) {
        this.topLevel = topLevel;
    }

    @Override
    public int print() throws IOException {
        if (topLevel) {
            first = true;
        }
        return super.print();
    }

    @Override
    void start(Writer out, String[] names) throws IOException {
        if (topLevel) {
            out.write("{\"items\":[");
        }
    }

    @Override
    void row(Writer out, String[] names, Object[] values) throws IOException {
        out.write(first ? "{" : ",{");
        first = false;
        for (int i = 0; i < names.length; i++) {
            out.write((i > 0 ? "," : "") + JSONWrapBufferedOutputStream.quote(names[i].toLowerCase()) + ":");
            out.write(values[i] instanceof String ? JSONWrapBufferedOutputStream.quote((String) values[i]) : String.valueOf(values[i]));
        }
        out.write("}");
    }

    @Override
    void end(Writer out) throws IOException {
        if (topLevel) {
            out.write("]}");
        }
    }
}
