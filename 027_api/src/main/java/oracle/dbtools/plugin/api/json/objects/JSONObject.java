package oracle.dbtools.plugin.api.json.objects;

/**
 * A JSON object, holding name/value properties.
 */
public interface JSONObject extends JSONNode {
   
   /**
    * Obtains the names of the object properties. 
    * @return The property names to iterate over.
    */
   Iterable<String> propertyNames();
   
   /**
    * Retrieves a property value.
    * @param name The property to obtain.
    * @return The designated value, or {@code null} if unavailable.
    */
   Object get(String name);

   /**
    * Constructs a builder containing the current contents of
    * this object.
    * @return A builder for this instance.
    */
   JSONObject.Builder modify();

   
   /**
    * Allows modifications to a json object.
    *
    */
   public static interface Builder extends JSONNode.Builder {
      
      /**
       * Adds the properties of the given object to the object under construction.
       * @param values The values to append.
       * @return This object.
       */
      Builder add(JSONObject values);
      
      /**
       * Adds a value to the JSON object prepared by the builder, based on
       * its runtime type.
       * 
       * @param name
       *           The property name to add
       * @param value
       *           The property value to append
       */
      Builder add(String name, Object value);

      /**
       * Adds a value to the JSON object being built.
       * @param name
       * @param value The property value to append.
       */
      Builder add(String name, Boolean value);

      /**
       * Adds a value to the JSON object being built.
       * @param value The property value to append.
       */
      Builder add(String name, CharSequence value);

      /**
       * Adds a value to the JSON object being built.
       * @param node The property value to append, a <code>JSONObject</code> or <code>JSONArray</code>.
       */
      Builder add(String name, JSONNode node);

      /**
       * Adds a value to the JSON object being built.
       * @param value The property value to append.
       */
      Builder add(String name, Number value);

      /**
       * Adds a null-valued property to the JSON object being built.
       * @param name The property name to associate with null.
       */
      Builder addNull(String name);

      /**
       * Removes a property.
       * @param name The property to remove.
       */
      Builder remove(String name);

      /**
       * Build the JSON object.
       * @return JSONObject
       */
      @Override
      JSONObject build();

   }

}
