/*
 * Turns data source targets into schema targets: a target given by identifier is first looked up
 * in the injected DataSourceTargets and then wrapped the same way as a target passed in directly,
 * through SchemaTargetImpl's builder, with or without a schema.
 */
package oracle.dbtools.url.mapping.db.targets;

import javax.inject.Inject;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.pools.DataSourceTarget;
import oracle.dbtools.common.pools.DataSourceTargets;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Default {@link SchemaTargets}: wraps data source targets as schema targets.
 */
@ApplicationScoped
@Provides
public class SchemaTargetsProvider implements SchemaTargets {

	@Inject
	SchemaTargetsProvider(final DataSourceTargets targets) {
		this.targets = targets;
	}

	@Override
	public SchemaTarget schemaTarget(final DataSourceIdentifier id) {
		return schemaTarget(targets.target(id));
	}

	@Override
	public SchemaTarget schemaTarget(final DataSourceTarget target) {
		return new SchemaTargetImpl.Builder(target).build();
	}

	@Override
	public SchemaTarget schemaTarget(final DataSourceTarget target, final String schema) {
		// Only this overload sets a schema on the builder; the other two leave it as the builder's
		// default.
		return new SchemaTargetImpl.Builder(target).schema(schema).build();
	}

	private final DataSourceTargets targets;

}
