/*
 * Declares a check run against a live JDBC connection, and a fluent builder that sets version
 * bounds and a query.
 */
package oracle.dbtools.rest.script.model;

import java.sql.Connection;
import java.sql.SQLException;

public interface Condition {
    boolean isValid(Connection conn) throws SQLException;

    public interface Builder {

        Condition build();

        Builder setMinVersion(String minDBVersion);

        Builder setMaxVersion(String maxDBVersion);

        Builder setQueryTrueIfOneOrMoreRows(String qtoirow);
    }
}
