package oracle.dbtools.plugin.api.json;

import java.io.IOException;

/**
 * An unchecked exception wrapping I/O failures within streams backed
 * by JSON data.
 */
public class JSONIOException extends RuntimeException {

   /**
    * Initializes an instance based on the underlying cause of
    * the problem.
    * @param cause The root cause of this exception.
    */
   protected JSONIOException(IOException cause) {
      // The constructor is protected, so only this package and subclasses create instances. It
      // wraps an IOException so Iterator and Flushable methods can report I/O failures without
      // checked exceptions.
      super(cause);
   }
   
   /**
    * @see java.io.Serializable
    */
   private static final long serialVersionUID = 8483005082273175145L;

}
