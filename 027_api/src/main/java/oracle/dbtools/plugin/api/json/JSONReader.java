package oracle.dbtools.plugin.api.json;

import java.io.Closeable;
import java.util.Iterator;

/**
 * Exposes the contents of a character stream as a sequence of {@link JSONToken}.
 */
public interface JSONReader extends Iterator<JSONToken>, Closeable {
   
   /**
    * Returns {@code true} if there is more {@link JSONToken}
    * in the stream, {@code false} otherwise.
    * @return {@code true} if there is more {@code JSONToken}
    * in the stream, {@code false} otherwise.
    * @throws JSONIOException if reading the stream fails.
    */
   @Override
   boolean hasNext() throws JSONIOException;
   
   /**
    * Reads the next token from the JSON data stream.
    * @return The next stream token.
    * @throws JSONIOException if reading the stream fails.
    */
   @Override
   JSONToken next() throws JSONIOException;

   /**
    * Removes the last {@link JSONToken} returned by {@link #next()}.
    * @throws IllegalStateException if no preceding call to {@link #next()}
    * has been made, or {@link #remove()} has already been called thereafter. 
    */
   @Override
   @Deprecated
   void remove() throws IllegalStateException;

}
