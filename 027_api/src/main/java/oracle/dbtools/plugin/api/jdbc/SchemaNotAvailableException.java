package oracle.dbtools.plugin.api.jdbc;

import java.sql.SQLException;

/**
 * An exception to indicate that a {@link JDBCDataSource} cannot supply
 * some schema.
 */
public class SchemaNotAvailableException extends SQLException {

   /**
    * Initializes an instance for this source.
    * @param schema The unobtainable schema.
    * @param cause The cause of this exception to wrap.
    */
   public SchemaNotAvailableException(String schema, Throwable cause) {
      // The message is fixed and does not include the schema name; use getSchema to find which
      // schema was unavailable.
      super("The named schema is not available", cause);
      this.schema = schema;
   }
   
   
   /**
    * The schema name that the callback could not supply.
    * @return The schema user name.
    */
   public String getSchema() {
      return schema;
   }

   private final String schema;
   
   /**
    * @see java.io.Serializable
    */
   private static final long serialVersionUID = 6620901256131960855L;
}
