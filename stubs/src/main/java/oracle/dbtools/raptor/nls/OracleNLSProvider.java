/* Stand-in for the maker's SQL tools national language settings of its own database's connections: a small working replacement. */
package oracle.dbtools.raptor.nls;

import java.sql.Connection;

/**
 * The settings of a connection to the maker's database; the stand-in database keeps the defaults.
 */
public class OracleNLSProvider extends DefaultNLSProvider {

    public OracleNLSProvider(final Connection conn) {
        super(conn);
    }
}
