/*
 * Reads four consecutive audit columns (creator, creation time, updater, update time) from a
 * column iterator into an entity's metadata, lower-casing the user names.
 */
package oracle.dbtools.rt.home;

import java.sql.Timestamp;

import oracle.dbtools.common.query.ColumnIterator;
import oracle.dbtools.rt.home.tenants.TenantEntity;

public abstract class RowToMetaData {

	private RowToMetaData() {
	}

	public static <T extends TenantEntity> void apply(T entity, ColumnIterator columns) {
		String createdBy = columns.next(String.class);
		Timestamp created = columns.next(Timestamp.class);
		// A user and time pair is applied only when both are non-null, yet all four columns are
		// always read, so the iterator stays aligned.
		if (createdBy != null && created != null) {
			entity.metadata().createdBy(createdBy.toLowerCase(), created.getTime());
		}
		String updatedBy = columns.next(String.class);
		Timestamp updated = columns.next(Timestamp.class);
		if (updatedBy != null && updated != null) {
			entity.metadata().updatedBy(updatedBy.toLowerCase(), updated.getTime());
		}
	}
}
