/*
 * Script of SQL statements that can be executed in order on a connection, with a builder that
 * accumulates the script text.
 */
package oracle.dbtools.common.stmt.jdbc;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

public interface JDBCBatchStatements {

    void execute(Connection conn) throws SQLException;

    Builder modify();

    public interface Builder extends Appendable {

        JDBCBatchStatements build();

        Builder clear();

        Builder append(CharSequence text) throws IOException;

        Builder append(CharSequence csq, int start, int end) throws IOException;

        Builder append(char c) throws IOException;
    }
}
