package oracle.dbtools.plugin.api.json.objects;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.util.Iterator;

import oracle.dbtools.plugin.api.json.JSONIOException;
import oracle.dbtools.plugin.api.json.JSONToken;
import oracle.dbtools.plugin.api.json.JSONWriter;

/**
 * Creates, reads and writes JSON nodes.
 */
public interface JSONObjects {

   /**
    * Returns a builder for a new <code>JSONArray</code>.
    * @return The array builder.
    */
   JSONArray.Builder array();

   /**
    * Returns a builder for a new <code>JSONObject</code>.
    * @return The object builder.
    */
   JSONObject.Builder object();

   /**
    * Reads one JSON node from the given text.
    * @param str The JSON text.
    */
   JSONNode read(CharSequence str);

   /**
    * Reads one JSON node from an input stream.
    * @param in The source of JSON data.
    * @throws JSONIOException on failure reading the stream.
    */
   JSONNode read(InputStream in) throws JSONIOException;

   /**
    * Reads one JSON node from a sequence of tokens.
    * @param in An iterator over JSON {@code JSONToken}.
    * @throws JSONIOException on failure reading the tokens.
    */
   JSONNode read(Iterator<JSONToken> in) throws JSONIOException;

   /**
    * Reads one JSON node from a character stream and reports read failures as the unchecked
    * JSONIOException.
    */
   public JSONNode read(Reader in) throws JSONIOException;

   /**
    * Writes one JSON into a target.
    * @param target The output destination or data.
    * @param json The json to emit to the target.
    * @throws JSONIOException on failure writing the target.
    */
   void write(Appendable target, JSONNode json) throws JSONIOException;
   /**
    * Writes one JSON into a target.
    * @param target The output destination or data.
    * @param pojo The values to emit to the target.
    * @throws JSONIOException on failure writing the target.
    */
   void write(Appendable target, Object pojo) throws JSONIOException;
   
   /**
    * Writes one JSON into a target.
    * @param target The output destination or data.
    * @param json The json to emit to the target.
    * @throws JSONIOException on failure writing the target.
    */
   void write(JSONWriter target, JSONNode json) throws JSONIOException;
   
   /**
    * Writes one JSON into a target.
    * @param target The output destination or data.
    * @param pojo The values to emit to the target.
    * @throws JSONIOException on failure writing the target.
    */
   void write(JSONWriter target, Object pojo) throws JSONIOException;
   
   /**
    * Writes one JSON into a target.
    * @param target The output destination or data.
    * @param json The json to emit to the target.
    * @throws JSONIOException on failure writing the target.
    */
   void write(OutputStream target, JSONNode json) throws JSONIOException;
   
   /**
    * Writes one JSON into a target.
    * @param target The output destination or data.
    * @param pojo The values to emit to the target.
    * @throws JSONIOException on failure writing the target.
    */
   void write(OutputStream target, Object pojo) throws JSONIOException;
   
   
}
