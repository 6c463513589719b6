package oracle.dbtools.common.xml;

import java.io.FilterWriter;
import java.io.IOException;
import java.io.Writer;

import javax.xml.transform.stream.StreamResult;

/**
 * Makes serializers write {@code \n} line ends whatever the platform's line separator.
 */
final class NewlineNormalizer extends FilterWriter {

    private NewlineNormalizer(final Writer out) {
        super(out);
    }

    /**
     * A result writing to the writer of {@code out} with {@code \r\n} and {@code \r} turned into
     * {@code \n}.
     */
    static StreamResult normalize(final StreamResult out) {
        // A result with no writer, such as one holding an output stream, is returned unchanged and
        // is not normalized.
        return out.getWriter() == null ? out : new StreamResult(new NewlineNormalizer(out.getWriter()));
    }

    @Override
    public void write(final int c) throws IOException {
        // A CR is held back until the next character shows whether it starts a CRLF pair, so \r\n,
        // \r and \n each give one \n.
        if (c == '\r') {
            pendingCR = true;
            return;
        }
        if (pendingCR) {
            pendingCR = false;
            out.write('\n');
            if (c == '\n') {
                return;
            }
        }
        out.write(c);
    }

    @Override
    public void write(final char[] cbuf, final int off, final int len) throws IOException {
        // Each char goes through write(int), so a CR ending one chunk still pairs with an LF
        // starting the next.
        for (int i = off; i < off + len; ++i) {
            write(cbuf[i]);
        }
    }

    @Override
    public void write(final String str, final int off, final int len) throws IOException {
        for (int i = off; i < off + len; ++i) {
            write(str.charAt(i));
        }
    }

    @Override
    public void flush() throws IOException {
        // A held CR is written as \n here, so a \r\n split by a flush gives two line ends.
        if (pendingCR) {
            pendingCR = false;
            out.write('\n');
        }
        super.flush();
    }

    private boolean pendingCR;
}
