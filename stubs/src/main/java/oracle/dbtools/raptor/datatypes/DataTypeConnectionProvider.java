/* Stand-in for the maker's SQL tools data type library (connection access): a small working replacement. */
package oracle.dbtools.raptor.datatypes;

import java.sql.Connection;

/**
 * Gives the connection types are bound on.
 */
public interface DataTypeConnectionProvider {

    Connection getConnection();
}
