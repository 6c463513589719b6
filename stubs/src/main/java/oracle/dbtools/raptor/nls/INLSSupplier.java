/* Stand-in for the maker's SQL tools national language settings (the source of the settings for a connection): a small working replacement. */
package oracle.dbtools.raptor.nls;

import java.sql.Connection;

/**
 * Gives the national language settings of a connection, or of a connection known by name.
 */
public interface INLSSupplier {

    DefaultNLSProvider getNLSProvider(Connection conn);

    DefaultNLSProvider getNLSProvider(String connName);
}
