/*
 * Pairs a schema's data source identifier with a numeric workspace id, keeping the identifier
 * rebuilt with the PLSQL pool type, and renders both as a single prefixed text key.
 */
package oracle.dbtools.url.mapping.db.targets;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.common.pools.SchemaIdentifier;
import oracle.dbtools.common.util.CharSequenceMixin;

public class ApexWorkspaceId extends CharSequenceMixin implements
		SchemaIdentifier {

	private final Number id;
	private final DataSourceIdentifier schema;

	public ApexWorkspaceId(DataSourceIdentifier schema, Number id) {
		// Stores the rebuilt identifier, not the argument, so poolIdentifer reports PLSQL whatever
		// pool type the caller passed.
		this.schema = schema.modify().poolType(PoolType.PLSQL).build();
		this.id = id;
	}

	public Number id() {
		return id;
	}

	public DataSourceIdentifier poolIdentifer() {
		return schema;
	}

	public String schema() {
		return schema.schema();
	}

	private static final String PREFIX = "apexws:";

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		// Schema "HR" with id 42 gives "apexws:HR|42".
		builder.append(PREFIX).append(schema.schema()).append("|").append(id);
		return builder.toString();
	}

}
