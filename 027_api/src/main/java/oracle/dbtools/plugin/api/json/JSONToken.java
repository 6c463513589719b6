package oracle.dbtools.plugin.api.json;

/**
 * A single token of parsed JSON data.
 */
public interface JSONToken {

   /**
    * The type of JSON token.
    * 
    */
   public enum Type {
      /**
       * Boolean value
       */
      BOOLEAN_VALUE,
      /**
       * denotes end of an array
       */
      END_ARRAY,
      /**
       * token leaving an object
       */
      END_OBJECT,
      /**
       * Null value
       */
      NULL_VALUE,
      /**
       * Numeric value
       */
      NUMERIC_VALUE,
      /**
       * Property Name in a document
       */
      PROPERTY_NAME,
      /**
       * denotes the start of an array
       */
      START_ARRAY,
      /**
       * token entering an object
       */
      START_OBJECT,
      /**
       * String value
       */
      STRING_VALUE
   };

   /**
    * Returns the boolean value of a token.
    */
   public boolean booleanValue();

   /**
    * Returns the numeric value of a token
    * 
    * @return The value
    */
   public Number numberValue();

   /**
    * Returns a property name
    * 
    * @return The property name
    */
   public String propertyName();

   /**
    * Returns a string value of a token
    * 
    * @return The string value
    */
   public String stringValue();

   /**
    * The token type.
    */
   public JSONToken.Type type();
}
