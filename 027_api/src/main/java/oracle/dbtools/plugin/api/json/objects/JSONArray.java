package oracle.dbtools.plugin.api.json.objects;

/**
 * An array JSON node in which {@code values} appear in an ordered list.
 */
public interface JSONArray extends JSONNode {
   
   /**
    * Obtains all values contained in this array.
    * @return The array values.
    */
   Iterable<Object> values();
   
   /**
    * Constructs a builder containing the current contents of
    * this array.
    * @return A builder for this instance.
    */
   JSONArray.Builder modify();
   
   /**
    * Builds JSON arrays
    */
   public static interface Builder extends JSONNode.Builder {
      
      /**
       * Adds an element to the array under construction.
       * @param value The value to append.
       */
      Builder add(Boolean value);

      /**
       * Adds an element to the array under construction.
       * @param value The value to append.
       */
      Builder add(CharSequence value);

      /**
       * Adds an element to the array under construction.
       * @param node The value to append, a <code>JSONObject</code> or <code>JSONArray</code>.
       */
      Builder add(JSONNode node);

      /**
       * Adds an element to the array under construction.
       * @param value The value to append.
       */
      Builder add(Number value);

      /**
       * Adds an element to the array under construction based on
       * its runtime type.
       * @param value The value to append.
       * @throws IllegalArgumentException If an unsupported type is provided.
       */
      Builder add(Object value) throws IllegalArgumentException;

      /**
       * Adds all elements of the given array to this array.
       * @param values The values to add to this one, in order.
       */
      Builder addAll(JSONArray values);

      /**
       * Adds an explicit {@code null} element to the array under construction.
       */
      Builder addNull();

      /**
       * Build the JSON array.
       * @return JSONArray
       */
      @Override
      JSONArray build();
   }
}
