/*
 * Declares an agent that runs a procedure with string parameters. Its Builder collects a
 * connection, include and exclude patterns, a validation function and before and after procedures,
 * then builds the agent.
 */
package oracle.dbtools.owa;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

public interface WebAgent {
    WebAgentResults execute(WebAgentProcedure procedure, Map<String, String> parameters) throws SQLException;
    Builder modify();

    interface Builder {
        WebAgent build();
        Builder connection(Connection connection);
        Builder includePatterns(String... patterns);
        Builder excludePatterns(String... patterns);
        Builder validationFunction(String validationFunction);
        Builder beforeProcedures(String... procedures);
        Builder afterProcedures(String... procedures);
    }
}
