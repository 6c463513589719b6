/*
 * JSON Swagger variant of the catalog generator. All model building is inherited from
 * SwaggerModelGeneratorBase. This class only fixes the response content type and accepts every
 * request, which makes it the fallback when the OpenAPI generator declines a request.
 */
package oracle.dbtools.rest.metadata.catalog.swagger;

import java.sql.Connection;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.stmt.Statements;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.rest.resource.modules.ResourceModulePatterns;

@Provides(SwaggerModelGenerator.class)
public class SwaggerModelGeneratorImpl extends SwaggerModelGeneratorBase implements SwaggerModelGenerator {
	
	@Inject
	public SwaggerModelGeneratorImpl(@Named("ords") Connection conn, JDBCStatements jdbc, Statements stmts, JSONStreams json, ResourceModulePatterns routes,BindExtractor bindExtractor, SQLParameters sqlParams, ORDSTypes types) {
		super(conn, jdbc, stmts, json, routes, bindExtractor, sqlParams, types);
	}

	/**
	 * Passes only routes and JSON streams to the base, so no connection, statements or SQL helpers
	 * are supplied along this path.
	 */
	public SwaggerModelGeneratorImpl(ResourceModulePatterns routes, JSONStreams json) {
		super(routes, json);
	}
	
	@Override
	protected void setResponseContentType(HttpServletResponse response) {
		response.setContentType(ContentTypes.JSON.mediaType());
	}

	@Override
	public boolean canTransformRequest(HttpServletRequest request) {
		return true;
	}

}
