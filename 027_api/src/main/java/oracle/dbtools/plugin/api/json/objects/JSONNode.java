package oracle.dbtools.plugin.api.json.objects;

/**
 * A JSON data node of any type.
 */
public interface JSONNode {
   /**
    * The JSON node types.
    */
   public static enum Type {
      /**
       * A <code>JSONArray</code> representation.
       */
      ARRAY,
      /**
       * A <code>JSONObject</code> representation;
       */
      OBJECT
   }
   
   /**
    * A builder for generating a JSON content node of
    * type JSONNode.
    */
   public static interface Builder {
      
      /**
       * Builds a new JSON object or array, depending on the type of builder.
       * @return
       */
      JSONNode build();
   }
   
   /**
    * The count of elements in this node. 
    * @return The number of elements in this node.
    */
   int size();

   /**
    * Determines whether this node has no elements.
    * @return {@code true} if there are no elements, {@code false} otherwise.
    */
   boolean isEmpty();
   
   /**
    * Whether this node is a {@code JSONArray} or a {@code JSONObject}.
    * @return The type of JSON content in this object.
    */
   Type type();
}
