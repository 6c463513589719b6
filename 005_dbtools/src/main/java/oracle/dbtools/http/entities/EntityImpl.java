/*
 * Pairs a body stream with its headers and closes both together.
 */
package oracle.dbtools.http.entities;

import java.io.IOException;
import java.io.InputStream;

import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.StreamCopy;

class EntityImpl implements Entity {

  private final InputStream body;
  private final EntityHeaders headers;
  
  EntityImpl(InputStream body, EntityHeaders headers) {
    // A null body becomes an empty stream, so body() never returns null.
    this.body = body == null ? StreamCopy.emptyStream() : body;
    this.headers = headers;
  }
  
  @Override
  public InputStream body() throws IOException {
    return body;
  }

  @Override
  public void close() throws IOException {
    // Headers are closed before the body.
    Closeables.close(headers);
    Closeables.close(body);
  }

  @Override
  public EntityHeaders headers() {
    return headers;
  }
  
  @Override
  public String toString() {
    StringBuilder b = new StringBuilder();
    b.append(headers);
    b.append("\r\n");
    if (body != null) {
      // Appends the stream object's toString without reading the body.
      b.append(body.toString());
    }
    return b.toString();
  }
}
