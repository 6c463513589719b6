/*
 * A procedure handle: name returns null, and bind sets nothing on the statement.
 */
package oracle.dbtools.owa;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;

public class WebAgentProcedure {
    String name() {
        return null;
    }

    void bind(PreparedStatement stmt, Map<String, String> parameters) throws SQLException {
        
    }
}
