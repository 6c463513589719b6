package oracle.dbtools.common.jdbc.provider;

import java.sql.SQLException;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.config.db.DatabasePool;
import oracle.dbtools.common.functions.MaybeValid;

/**
 * Finds the pools of data sources.
 */
public interface DataSourceProvider {

	/**
	 * The pool of the data source, started if need be.
	 *
	 * @throws oracle.dbtools.common.jdbc.ConnectionPoolException when the pool cannot be had
	 */
	DatabasePool dataSource(DataSourceIdentifier id) throws SQLException;

	/**
	 * Whether the data source's pool exists and is usable, or the error that keeps it from it.
	 */
	MaybeValid<DataSourceIdentifier> validity(DataSourceIdentifier id);
}
