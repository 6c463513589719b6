package oracle.dbtools.common.stmt;

import java.sql.SQLException;
import java.util.Map;

/**
 * Contract for objects that accept named bind values before execution.
 */
public interface Bindable {
    /**
     * 
     * Bind Parameters for Statement or PL/SQL Block
     * 
     * @param binds
     * @return Bindable
     * @throws SQLException
     */
    public Bindable bind(Map<String,?> binds) throws SQLException;
}
