/* Stand-in for the maker's SQL tools data type library (bind contexts): a small working replacement. */
package oracle.dbtools.raptor.datatypes;

import java.sql.Statement;
import java.util.List;

/**
 * The statement (and its connection) values are bound to.
 */
public class BindContext<S extends Statement> {

    BindContext(final DataTypeConnectionProvider connectionProvider) {
        this.connectionProvider = connectionProvider;
    }

    /**
     * Frees what the context holds (the statement is closed by its owner).
     */
    public void close() {
        statement = null;
    }

    public DataTypeConnectionProvider getConnectionProvider() {
        return connectionProvider;
    }

    public S getStatement() {
        return statement;
    }

    /**
     * The bind tokens of the statement up to the parameter being bound.
     */
    public List<String> getBindTokens() {
        return bindTokens;
    }

    public void setBindTokens(final List<String> bindTokens) {
        this.bindTokens = bindTokens;
    }

    public void setStatement(final S statement) {
        this.statement = statement;
    }

    private final DataTypeConnectionProvider connectionProvider;

    private List<String> bindTokens;

    private S statement;
}
