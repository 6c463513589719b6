package oracle.dbtools.plugin.api.json;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

/**
 * Creates readers, writers and streams of JSON data.
 */
public interface JSONStreams {

   /**
    * An InputStream of the JSON text represented by the given tokens.
    * 
    * @param tokens
    * @return
    */
   public InputStream inputStream(Iterator<JSONToken> tokens);

   /**
    * A writer to emit <code>JSONToken</code> streams into an output
    * stream.
    * 
    * @param out
    * @return The JSON writer for the given output stream.
    */
   public JSONWriter jsonWriter(OutputStream out);

   /**
    * A writer to emit <code>JSONToken</code> streams into an Appendable.
    * 
    * @param out
    * @return The JSON writer for the given character stream.
    */
   public JSONWriter jsonWriter(Appendable out);

   /**
    * A JSONReader iterator over the JSON data read from the input.
    * 
    * @param in
    *           the source containing the JSON data
    * @return the JSON reader for the given source
    */
   public JSONReader jsonReader(Readable in);

   /**
    * A JSONReader iterator over the JSON data in the input.
    * 
    * @param in
    *           the text containing the JSON data
    * @return the JSON reader for the given text
    */
   public JSONReader jsonReader(CharSequence in);
   
   /**
    * A JSONReader iterator over the JSON data read from the input.
    * 
    * @param in
    *           the input stream containing the JSON data
    * @return the JSON reader for the given stream
    */
   public JSONReader jsonReader(InputStream in);
   
}
