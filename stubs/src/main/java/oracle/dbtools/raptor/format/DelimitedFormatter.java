/* Stand-in for the maker's SQL tools result formatting (rows as delimited text, such as CSV): a small working replacement. */
package oracle.dbtools.raptor.format;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.charset.Charset;

/**
 * Rows as lines of values separated by the delimiter, text values between the enclosures (an
 * enclosure inside a value doubled), with the column labels first when a header is asked for.
 */
public class DelimitedFormatter extends ResultFormatterBase {

    private final String delimiter;

    private final String leftEnclosure;

    private final String rightEnclosure;

    private final boolean header;

    private final String lineTerminator;

    public DelimitedFormatter(OutputStream out, Charset encoding, String delimiter, String leftEnclosure,
            String rightEnclosure, boolean header, String lineTerminator) {
        super(out, encoding);
        this.delimiter = delimiter;
        this.leftEnclosure = leftEnclosure;
        this.rightEnclosure = rightEnclosure;
        this.header = header;
        this.lineTerminator = lineTerminator.isEmpty() ? System.lineSeparator() : lineTerminator;
    }

    @Override
    void start(Writer out, String[] names) throws IOException {
        if (header) {
            row(out, names, names);
        }
    }

    @Override
    void row(Writer out, String[] names, Object[] values) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                line.append(delimiter);
            }
            if (values[i] instanceof String) {
                String value = (String) values[i];
                if (!rightEnclosure.isEmpty()) {
                    value = value.replace(rightEnclosure, rightEnclosure + rightEnclosure);
                }
                line.append(leftEnclosure).append(value).append(rightEnclosure);
            } else if (values[i] != null) {
                line.append(values[i]);
            }
        }
        out.write(line.append(lineTerminator).toString());
    }

    @Override
    void end(Writer out) throws IOException {
    }
}
