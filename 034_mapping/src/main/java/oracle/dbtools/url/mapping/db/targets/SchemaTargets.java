/*
 * Resolves SchemaTarget instances from a data source identifier, a data source target, or a target
 * plus a schema name.
 */
package oracle.dbtools.url.mapping.db.targets;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.pools.DataSourceTarget;

public interface SchemaTargets {

	SchemaTarget schemaTarget(DataSourceIdentifier id);

	SchemaTarget schemaTarget(DataSourceTarget target);

	SchemaTarget schemaTarget(DataSourceTarget target, String schema);

}
