/*
 * Maps a result row to a tenant entity in a fixed order. Subclasses create the entity and fill its
 * fields; then the id is read starting at the second-to-last column, and the row version from the
 * last column.
 */
package oracle.dbtools.rt.home;

import oracle.dbtools.common.query.ResultRow;
import oracle.dbtools.common.util.Transform;
import oracle.dbtools.rt.home.tenants.TenantEntity;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;
import oracle.dbtools.rt.jdbc.entity.JDBCIdentifiers;

public abstract class RowToEntity<T extends TenantEntity> implements Transform<ResultRow, T> {

	protected RowToEntity() {
	}

	@Override
	public final T apply(ResultRow row) {
		T entity = entity();
		// For a 6-column row, the id is read at column 5 and the version at column 6.
		TenantIdentifier id = JDBCIdentifiers.valueOf(row, row.size() - 1, 1);
		apply(entity, row);
		Number rowVersionNumber = row.get(row.size(), NumericIdentifiers.NUMERIC_IDENTIFIER_TYPE);
		// The id and version are set after the subclass's apply, so they override anything it set.
		entity.id(id);
		entity.metadata().version(rowVersionNumber);
		return entity;
	}

	protected abstract T entity();

	protected abstract void apply(T entity, ResultRow row);
}
