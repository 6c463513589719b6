package oracle.dbtools.plugin.api.json;

import java.io.Closeable;
import java.io.Flushable;

/**
 * Streams JSON values, arrays and objects as characters in
 * <a href="http://www.json.org/">JavaScript Object Notation (JSON)</a> format to an output target.
 * Methods return the current {@code JSONWriter} instance, so calls may be chained.
 */
public interface JSONWriter extends Flushable,Closeable {
   
   
   /**
    * Writes the given token to the stream.
    * @param token The next token to emit to the stream.
    * @return This instance.
    * @throws JSONIOException if writing fails.
    */
  public JSONWriter append(JSONToken token) throws JSONIOException;

	  /**
	   * The structural calls must be paired: every startObject needs an endObject, and every
	   * startArray needs an endArray.
	   */
	  JSONWriter endObject() throws JSONIOException;
	  
	  JSONWriter endArray() throws JSONIOException;
	  
	  /**
	   * Inside an object, propertyName is followed by exactly one value, startObject or
	   * startArray.
	   */
	  JSONWriter propertyName(String name) throws JSONIOException ;
	  
	  /**
	   * Writes a name and a string value in a single call, equivalent to propertyName followed by
	   * value.
	   */
	  JSONWriter property(String name, CharSequence value) throws JSONIOException;

	  JSONWriter startObject() throws JSONIOException;
	  
	  JSONWriter startArray() throws JSONIOException;
	  
	  JSONWriter value(Boolean value) throws JSONIOException;
	  
	  JSONWriter value(CharSequence value) throws JSONIOException;
	  
	  JSONWriter value(Number value) throws JSONIOException;
	  
	  /**
	   * Streams the character value from the Readable instead of requiring it in memory first.
	   */
	  JSONWriter value(Readable value) throws JSONIOException;
	  
	  /**
	   * Writes an explicit JSON null for a value.
	   */
	  JSONWriter nullValue() throws JSONIOException;
	}
