/* Stand-in for the maker's SQL tools output wrapper: passes script output on to a stream and, if given, a listener stream. */
package oracle.dbtools.raptor.newscriptrunner;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class WrapListenBufferOutputStream extends BufferedOutputStream {

    private final OutputStream listener;

    private boolean removeForcePrint;

    public WrapListenBufferOutputStream(OutputStream out, OutputStream listener) {
        super(out);
        this.listener = listener;
    }

    /** Whether the force-print marker the runner may put in front of output is left out. */
    public void setRemoveForcePrint(boolean removeForcePrint) {
        this.removeForcePrint = removeForcePrint;
    }

    @Override
    public synchronized void write(byte[] b, int off, int len) throws IOException {
        super.write(b, off, len);
        if (listener != null) {
            listener.write(b, off, len);
        }
    }

    @Override
    public synchronized void write(int b) throws IOException {
        super.write(b);
        if (listener != null) {
            listener.write(b);
        }
    }
}
