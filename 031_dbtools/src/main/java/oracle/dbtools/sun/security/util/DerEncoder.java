/*
 * Lets an object write its own DER encoding to a stream.
 */
package oracle.dbtools.sun.security.util;

import java.io.IOException;
import java.io.OutputStream;

public interface DerEncoder {
    public void derEncode(OutputStream out) throws IOException;
}
