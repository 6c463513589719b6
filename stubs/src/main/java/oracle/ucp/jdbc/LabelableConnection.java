/* Stand-in for the maker's connection pool labelable connection: a small working replacement. */
package oracle.ucp.jdbc;

import java.sql.SQLException;
import java.util.Properties;

/**
 * A pooled connection carrying labels that describe how it has been configured.
 */
public interface LabelableConnection {

    Properties getConnectionLabels() throws SQLException;

    void applyConnectionLabel(String key, String value) throws SQLException;
}
