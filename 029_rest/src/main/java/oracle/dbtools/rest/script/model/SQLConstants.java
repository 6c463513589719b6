/*
 * Row-limit defaults, with the maximum row count read from configuration.
 */
package oracle.dbtools.rest.script.model;

import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.plugin.api.conf.Configuration;

public class SQLConstants {
    public static final long DEFAULT_MAX_ROWS = 10000;
    public static final long DEFAULT_OFFSET = 0;

    public static long getMaxRows(Configuration conf) {
        // The key jdbc.maxRows falls back to the string form of DEFAULT_MAX_ROWS, 10000, before
        // conversion to long.
        long maxRows = (Long) PrimitiveTypes.valueOf(
                conf.get("jdbc.maxRows", String.valueOf(DEFAULT_MAX_ROWS)), long.class);
        return maxRows;
    }
}
