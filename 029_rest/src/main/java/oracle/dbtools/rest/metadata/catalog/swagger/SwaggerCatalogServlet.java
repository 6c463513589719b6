/*
 * Exposes the root of the OpenAPI catalog. A GET lists published modules as a paged, read-only
 * collection: CatalogServletBase runs collectionQuery, and SwaggerResource reshapes each row into
 * a name and a canonical link. A POST from an authenticated caller imports a Swagger document and
 * returns the generated SQL text. An empty body, or a body the importer rejects, results in a 400
 * error.
 */
package oracle.dbtools.rest.metadata.catalog.swagger;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import javax.inject.Inject;
import javax.inject.Named;
import javax.json.JsonException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.Statements;
import oracle.dbtools.common.stmt.jdbc.BindableQuery;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.common.timing.ExecutionTimers;
import oracle.dbtools.common.timing.TimingPoint;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Accepts;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PageSize;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.http.annotations.RequiresPrivilege;
import oracle.dbtools.plugin.api.io.IOStreams;
import oracle.dbtools.plugin.api.pagination.PaginationMetadata;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.rest.RestServicesMessages;
import oracle.dbtools.rest.metadata.catalog.CatalogServletBase;
import oracle.dbtools.rest.resource.jdbc.JDBCCollectionResources;
import oracle.dbtools.rest.resource.pagination.impl.PaginationMetadataImpl;
import oracle.dbtools.rest.resource.pagination.jdbc.JDBCPagination;
import oracle.dbtools.rest.swagger.SwaggerImport;

/**
 * Lists the published modules for the OpenAPI catalog and imports posted Swagger documents
 */
@Provides(HttpServlet.class)  
@Dispatches({@PathTemplate("/open-api-catalog/")})
@PageSize(25)
@Accepts({"application/openapi+json", "application/vnd.oai.openapi+json;version=3.0","application/json"})
public class SwaggerCatalogServlet extends CatalogServletBase {



   private final Connection conn;

   private final JDBCStatements jdbc;

   private final Statement stmt;
   
   private final IOStreams streams;


   @Inject
   SwaggerCatalogServlet(@Named("ords") Connection conn, JDBCStatements jdbc, Statements stmts, ExecutionTimers timers,
         JDBCPagination pagination, JDBCCollectionResources resources, IOStreams streams) {
      // The collection has no metadata and cannot be edited, and SwaggerResource filters each row.
      super(timers.timer(METADATA_CATALOG), pagination, PAGING, resources.collection().hasMetadata(false).editable(false).itemFilter(new SwaggerResource()).pageSize(PAGING.limit()).pageSize(0L).build());
      this.conn = conn;
      this.jdbc = jdbc;
      // The base query is built once and then wrapped by the pagination helper with PAGING, so
      // every execution returns a single page.
      Statement stmt =  stmts
            .query()
            .append(MODULES_AND_OBJECTS)
            .build();
      this.stmt = pagination.paginate(stmt, PAGING);
      this.streams = streams;
   }

   @Override
   protected BindableQuery collectionQuery() throws SQLException {
      return jdbc.query(conn, stmt);
   }

   
   @Override
	@RequiresPrivilege("oracle.dbtools.auth.privileges.builtin.Authenticated")
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// The whole request body is read into memory as a single string.
		String body = streams.asString(req.getInputStream());
		// A missing or empty body fails fast with EmptyPayload, before any import is attempted.
		if (body == null || "".equals(body)) {
			throw new BadRequestException(new Reason[]{Reason.reason("request", new TranslatableMessage(RestServicesMessages.class,
					"EmptyPayload", "", new Object[0]))});
		}
		
		// A new importer is created for each request, so no import state is shared between calls.
		SwaggerImport importer = new SwaggerImport();
		
		try {
			// The importer returns SQL text, which is streamed back with the SQL media type rather
			// than as JSON.
			String callTemplate = importer.importSwagger(body);
					
			resp.setContentType(ContentTypes.SQL.mediaType());
			streams.copy(StreamCopy.toInputStream(callTemplate), resp.getOutputStream());
			resp.setStatus(HttpServletResponse.SC_OK);
			resp.flushBuffer();
			
		} catch (NullPointerException | JsonException nex) {
			throw new BadRequestException(new Reason[]{Reason.reason("request", new TranslatableMessage(RestServicesMessages.class,
					"InvalidFormatException", "", new Object[0]))});
		}
	}
   
   // Timer label under which collection requests are measured at fine timing level.
   private static final TimingPoint METADATA_CATALOG = new TimingPoint(TimingPoint.FINE_TIMING, "Open-API Catalog");

   // Returns published modules, plus modules that own published services and have a matching entry
   // in user_ords_objects. UNION removes rows that appear in both parts. uri_prefix is aliased to
   // base_path because SwaggerResource reads the "base_path" and "name" columns.
   private static final String MODULES_AND_OBJECTS = "select id, name, uri_prefix base_path from user_ords_modules where " +
                                                    "status = 'PUBLISHED' " +
                                                    "UNION " +
                                                    "select /*+ opt_param('container_data', 'CURRENT_DICTIONARY') */ " +
                                                    "distinct " +
                                                         "s.module_id id, " +
                                                         "s.name, " +
                                                         "s.base_path " +
                                                    "from " +
                                                         "user_ords_services s, " +
                                                         "user_ords_objects m " +
                                                    "where " +
                                                    "s.module_id = m.id " +
                                                    "AND s.status = 'PUBLISHED'";

   // Pages of 25 items addressed by item offset, which agrees with the @PageSize(25) annotation.
   private static final PaginationMetadata PAGING = new PaginationMetadataImpl(25L, PaginationStrategy.ITEM_OFFSET);

   private static final long serialVersionUID = -5436168166101826043L;

}
