package oracle.dbtools.jdbc;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Applies settings (credentials, URL) to a {@link DataSourceBuilder}.
 */
public interface DataSourceConfigurator {

    /**
     * Takes a builder of any type, so only the methods of DataSourceBuilder are available here.
     */
    void configure(DataSourceBuilder<?> dataSourceBuilder) throws SQLException, IOException;
}
