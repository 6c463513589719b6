/* Stand-in for the maker's SQL tools national language settings (the settings in force for a connection): a small working replacement. */
package oracle.dbtools.raptor.nls;

import java.sql.Connection;

/**
 * Finds the settings of a connection through the supplier set for the whole process.
 */
public class NLSProvider {

    private static volatile INLSSupplier supplier;

    private NLSProvider() {
    }

    public static void setNLSSupplier(final INLSSupplier nlsSupplier) {
        supplier = nlsSupplier;
    }

    /**
     * The settings of the connection: the supplier's, else the plain defaults.
     */
    public static DefaultNLSProvider getProvider(final Connection conn) {
        final DefaultNLSProvider provider = supplier == null ? null : supplier.getNLSProvider(conn);
        return provider == null ? new DefaultNLSProvider(conn) : provider;
    }
}
