/*
 * Gathers the log, schema targets, authenticated schemas, request mappers and connection schema
 * type patterns into one injectable object, filled once by the constructor.
 */
package oracle.dbtools.url.mapping.db;

import javax.inject.Inject;

import oracle.dbtools.common.jdbc.auth.JDBCAuthenticatedSchemas;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.url.mapping.RequestMappers;
import oracle.dbtools.url.mapping.db.targets.SchemaTargets;

@Provides
public class DatabaseURLMappingDependencies {
	/**
	 * The fields are public and not final, so any holder can read them directly or reassign them.
	 */
	public JDBCAuthenticatedSchemas authenticatedSchemas;
	public ConnectionSchemaTypePatterns connectionPatterns;
	public Log log;
	public RequestMappers requestMappers;
	public SchemaTargets schemas;
	
	@Inject
	public DatabaseURLMappingDependencies(final Log log, final SchemaTargets schemas,
			final JDBCAuthenticatedSchemas authenticatedSchemas, final RequestMappers requestMappers,
			final ConnectionSchemaTypePatterns connectionPatterns) {
		this.log = log;
		this.schemas = schemas;
		this.authenticatedSchemas = authenticatedSchemas;
		this.requestMappers = requestMappers;
		this.connectionPatterns = connectionPatterns;
	}
}
