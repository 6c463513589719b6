package oracle.dbtools.plugin.api.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.function.Function;

/**
 * A source of JDBC {@link Connection connections}, one or more for each
 * schema it lists.
 */
public interface JDBCDataSource extends Iterable<String>, Function<String, Connection> {
   
   /**
    * A shorthand for {@link #connection(String)} that allows a
    * data source to be used as  <code>Function&lt;String, Connection&gt;</code>.
    * Returns {@code null} if the schema is not available; other
    * {@code SQLException}s are wrapped in a {@code RuntimeException}.
    */
   @Override
   default Connection apply(String userName) {
      try {
         // A missing schema is reported as null rather than thrown, so callers using this as a
         // Function must check for null. The catch order matters because
         // SchemaNotAvailableException is itself an SQLException; reversing the two catches would
         // make this one unreachable.
         return connection(userName);
      } catch (SchemaNotAvailableException e) {
         return null;
      } catch (SQLException e) {
         // Function.apply cannot throw checked exceptions, so any other SQLException becomes
         // unchecked and keeps the original as its cause.
         throw wrap(e);
      }
   }
   
   /**
    * Gives access to a JDBC {@link Connection} to a specific
    * schema.
    * @param schema A schema to which this source gives access.
    * @return A database connection.
    * @throws SchemaNotAvailableException if this source cannot supply
    * a <code>Connection</code> to the named schema.
    * @throws SQLException if the connection cannot be established
    * for some reason besides not being able to find the schema.
    */
   Connection connection(String schema) throws SchemaNotAvailableException, SQLException;

   /**
    * Authenticates the user against the underlying schema.
    * @param userName The user name to authenticate.
    * @param passwd The password to authenticate.
    * @return <code>true</code> if the credentials are valid, or 
    * <code>false</code> otherwise.
    */
   boolean authenticate(String userName, char[] passwd);
   
   /**
    * For convenience, the collection obtained from {@link #schemas()}.
    * @return An iterator over the supplied schemas.
    * @throws RuntimeException wrapping an {@code SQLException} from {@link #schemas()}.
    */
   @Override default Iterator<String> iterator() {
      try {
         // Iterable.iterator cannot throw SQLException, so a failure to list schemas surfaces as a
         // RuntimeException that wraps it.
         return schemas().iterator();
      } catch (SQLException e) {
         throw wrap(e);
      }
   }
   
   /**
    * The user names of all schemas supplied by this data source.
    * @return A collection of the database server's user names.
    * @throws SQLException if the schemas cannot be obtained.
    */
   Iterable<String> schemas() throws SQLException;

   /**
    * Wraps an {@code SQLException} in an unchecked exception.
    * @param e An exception to wrap.
    * @return A new exception with a cause.
    */
   static RuntimeException wrap(SQLException e) {
      // Returns the exception instead of throwing it, so callers write "throw wrap(e)" and the
      // compiler sees the branch end.
      return new RuntimeException(e);
   }
}
