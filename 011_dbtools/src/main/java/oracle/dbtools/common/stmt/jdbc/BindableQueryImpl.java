/*
 * Query that binds named parameters and runs executeQuery on the prepared statement. Pagination is
 * detected once at construction, and the page offset and size are read back from the bound
 * parameters.
 */
package oracle.dbtools.common.stmt.jdbc;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import oracle.dbtools.common.query.QueryPagination;
import oracle.dbtools.common.stmt.Statement;

public class BindableQueryImpl extends BindableBase implements BindableQuery {

    public BindableQueryImpl(final PreparedStatement preparedStatement, final Statement stmt) {

        super(preparedStatement, stmt);

        // Computed once, so later calls to pageOffset and pageSize don't re-inspect the statement.
        paginated = QueryPagination.isPaginated(stmt);
    }

    public BindableQueryImpl bind(final Map<String, ?> parameters) throws SQLException {

        super.bind(parameters);

        return this;
    }

    @Override
    public ResultSet executeQuery() throws SQLException {
    	super.beforeExecute();

        return preparedStatement().executeQuery();
    }

    public long pageOffset() {

        if (paginated) {

            // The bound value must be a Long, or the cast throws ClassCastException.
            final Long pageOffset = (Long) get("page_offset");

            if (null != pageOffset) {

                return pageOffset;
            }
        }

        // -1 signals no offset, either because the query is not paginated or because page_offset
        // is unbound.
        return -1;
    }

    public long pageSize() {

        if (paginated) {

            final Long pageSize = (Long) get("page_size");

            if (null != pageSize) {

                return pageSize;
            }
        }

        // 0 signals no page size under the same conditions as pageOffset.
        return 0;
    }

    private final boolean paginated;
}
