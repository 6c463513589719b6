package oracle.dbtools.rt.entity;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * <p>
 * Interface for types that encapsulate a body and headers. {@link #close()} releases resources associated with this {@link Entity}.
 * </p>
 */
public interface Entity extends Closeable {

  /**
   * <p>Returns an {@link InputStream} presenting the content of this entity in the serialized form described by {@link #headers()}.
   * </p>
   * @return an {@link InputStream} presenting the body of this entity
   * @throws IOException
   */
  InputStream body() throws IOException;
  
  /**
   * Header names are looked up case-insensitively.
   */
  EntityHeaders headers();
}
