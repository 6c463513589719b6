/*
 * An HTTP message body as a stream together with its headers, closeable as a unit.
 */
package oracle.dbtools.http.entities;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public interface Entity extends Closeable {
  public InputStream body() throws IOException;

  public EntityHeaders headers();
}
