/*
 * Runs a PL/SQL block bound to values from the HTTP request, then sends the result to the client
 * and commits. If the handler content is XML, the metadata is first rebuilt from the script XML.
 * After the call runs, its outbound headers set the status and response headers. The body then
 * comes from one of two places: if there are no outbound parameters, the web agent renders the
 * output; otherwise the parameters are encoded as a JSON item.
 */
package oracle.dbtools.rest.resource.generator.plsql;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.headers.InternalHeaders;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.stmt.jdbc.BindableCall;
import oracle.dbtools.common.stmt.jdbc.BindableCallResults;
import oracle.dbtools.http.HttpStatusCode;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;
import oracle.dbtools.rest.owa.OracleWebAgent;
import oracle.dbtools.rest.resource.generator.ResourceGenerator;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorDescription;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMessages;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorSQLDependencies;
import oracle.dbtools.rest.resource.generator.XMLResourceUtility;
import oracle.dbtools.rest.resource.generator.error.ResourceGeneratorErrors;
import oracle.dbtools.rest.resource.generator.json.JDBCResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.jdbc.JDBCCallableItemResource;
import oracle.dbtools.rest.resource.jdbc.JDBCCollectionResources;
import oracle.dbtools.rest.resource.jdbc.JDBCResources;
import oracle.dbtools.rest.resource.jdbc.JDBCResourcesProvider;
import oracle.dbtools.rest.resource.modules.ResourceHandlerContent;
import oracle.dbtools.rest.script.SQLDependencies;

/**
 * A generator for PL/SQL based RESTful services
 */
@Provides @Named("plsql/block") 
@ResourceGeneratorDescription(
		label=@TranslatableText(type=ResourceGeneratorMessages.class, id="PLSQL_LABEL"),
		description=@TranslatableText(type=ResourceGeneratorMessages.class, id="PLSQL_DESCRIPTION"),
		example="begin insert into media values(:path,:content_type,:body); end;")
public class PLSQLGenerator implements ResourceGenerator {
	
	/**
	 * Comes from sqlDeps; it is used only to commit after the response has been produced.
	 */
	private final Connection conn;
	
	private final JDBCResources jdbc;

	private final OracleWebAgent owa;

	private final JDBCCollectionResources resources;

	private final SQLDependencies sqlDeps;

	
	@Inject
	PLSQLGenerator(JDBCResources jdbc, OracleWebAgent owa, JDBCCollectionResources resources, ResourceGeneratorSQLDependencies sqlDeps) {
		this.conn = sqlDeps.conn;
		this.jdbc = jdbc;
		this.owa = owa;
		this.resources = resources;
		this.sqlDeps = sqlDeps;
	}
	
	@Override
	public void service(ResourceGeneratorMetadata metadata, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		ResourceGeneratorMetadata specificMetadata = metadata;
		// XML content is turned into metadata before binding; any other content kind uses the
		// given metadata as it is.
		if (specificMetadata.content().contentKind() == ResourceHandlerContent.ContentKind.XML) {
			specificMetadata = XMLResourceUtility.createMetadataFromScriptXML(specificMetadata, sqlDeps, request);
		}
		// The call is closed by try-with-resources, whether it commits or throws.
		try (BindableCall call = jdbc.call(specificMetadata, request)) {
			// The web agent is initialized with the request before the block executes, because
			// renderResponse relies on it later when there are no outbound parameters.
			owa.init(request);
			BindableCallResults results = call.execute();
			JDBCResourcesProvider.CallResults outbound = jdbc.outboundParameters(specificMetadata, results);
			// The status code header sets the response status; all other headers are passed through
			int status = 200;
			// The status defaults to 200. Each header whose key matches the internal status header
			// is parsed as the status instead of being sent, and if several match, the last one
			// wins. For example, a status header with value 201 plus a Location header sends
			// Location and sets the status to 201.
			for (Map.Entry<String, String> header : outbound.headers().entries()) {
				if (InternalHeaders.STATUS_CODE.matches(header.getKey())) {
					status = HttpStatusCode.statusCode(header.getValue());
				} else {
					response.addHeader(header.getKey(), header.getValue());
				}
			}
			// The status is set before any body is written.
			response.setStatus(status);			
			if (outbound.parameters().isEmpty()) {
				owa.renderResponse(response);
			} else {
				// The JSON content type is applied only if no outbound header already set one.
				if (response.getContentType() == null) {
					response.setContentType(ContentTypes.JSON.mediaType());
				}
				itemResource(specificMetadata).generate(request, response, outbound);
			}
			// The commit is reached only after the body is generated. An SQLException at any step,
			// or an IOException, leaves the method without committing.
			conn.commit();
		} catch (SQLException e) {
			throw ResourceGeneratorErrors.getInstance().handle(e);
		}
	}

	/**
	 * Builds the item resource that encodes the outbound parameters for the given metadata
	 */
	protected JDBCCallableItemResource itemResource(ResourceGeneratorMetadata metadata) {
		// The editable flag always applies; the key and ignored-field settings apply only when the
		// metadata is JDBC-specific.
		JDBCCallableItemResource.Builder item = resources.callItem();
		item.editable(metadata.editable());
		if (metadata instanceof JDBCResourceGeneratorMetadata) {
			final JDBCResourceGeneratorMetadata jdbcMetadata = (JDBCResourceGeneratorMetadata)metadata;
			item.hasMetadata(jdbcMetadata.hasMetadata());
			item.ignoreFields(jdbcMetadata.ignoredFields());
			item.includeKeyFields(jdbcMetadata.includeKeyFields());
			item.keyFields(jdbcMetadata.keyFields());
		}
		return item.build();
	}
}
