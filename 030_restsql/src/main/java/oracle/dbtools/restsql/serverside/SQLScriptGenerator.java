/*
 * Serves one HTTP request by turning the request into a Script with XMLRecognizer, then running it
 * through SQLExecutor, which streams results as JSON through a JSONSQLWriter. The class is
 * provided under the name "sql/script". A single SQLDependencies instance is shared by the
 * recognizer, the writer and the executor. An IllegalArgumentException raised during recognition
 * or execution becomes a 400 response.
 */
package oracle.dbtools.restsql.serverside;

import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;
import oracle.dbtools.rest.resource.generator.ResourceGenerator;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorDescription;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMessages;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.script.InputRecognizer;
import oracle.dbtools.rest.script.SQLDependencies;
import oracle.dbtools.rest.script.XMLRecognizer;
import oracle.dbtools.rest.script.model.ResponseFormat;
import oracle.dbtools.rest.script.model.ResponseFormatImpl;
import oracle.dbtools.rest.script.model.Script;
import oracle.dbtools.restsql.SQLMessages;
import oracle.dbtools.restsql.response.JSONSQLWriter;
import oracle.dbtools.restsql.response.SQLResponseWriter;
import oracle.dbtools.restsql.runner.SQLExecutor;

/**
 * The example attribute shows the expected input shape: a script holding statements, each with a
 * query whose sql element carries the statement text and named binds.
 */
@Provides
@Named(SQLScriptGenerator.SQL_SCRIPT_GENERATOR_TYPE)
@ResourceGeneratorDescription (
    label = @TranslatableText(type = ResourceGeneratorMessages.class, id = "SQL_SCRIPT_LABEL"),
    description = @TranslatableText(type = SQLMessages.class, id = "SQL_SCRIPT_DESCRIPTION"),
    example = "<script><statements id=\"1\"><query id=\"1\" minversion=\"11\" maxversion=\"11.99.99.99.99\"><sql><![CDATA[SELECT :meid as MEID, :collectiontime as CollectionTime FROM DUAL]]></sql></query></script>"
)
public class SQLScriptGenerator implements ResourceGenerator {
    
	private final SQLDependencies sqlDeps;

	@Inject
	SQLScriptGenerator(SQLDependencies sqlDeps) {
	    this.sqlDeps = sqlDeps;
	}
	
    // Referenced by the @Named annotation above, so changing it changes the name under which this
    // generator is looked up.
    public static final String SQL_SCRIPT_GENERATOR_TYPE = "sql/script";
    
    @Override
    public void service(ResourceGeneratorMetadata metadata, HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {

        // Sets the character encoding, then takes the writer before anything else, binding the
        // response to character output; under the servlet API a later getOutputStream call would fail.
        response.setCharacterEncoding("UTF-8");
        response.getWriter();
        Script script = null;
        try {
			// The metadata and request are both passed in, so the Script depends on the resource
			// definition as well as the incoming request.
			InputRecognizer inputRecognizer = new XMLRecognizer(metadata, sqlDeps, request);
            script = inputRecognizer.getScript();

            // The JSON content type is set only after recognition succeeds, so a recognition
            // failure reaches the 400 branch without it.
            response.setContentType(ContentTypes.JSON.mediaType());

            // Turns off echoing of binds, result-set metadata, statement information and statement
            // text in the written JSON.
            ResponseFormat responseFormat = new ResponseFormatImpl.Builder().setBinds(false).setResultSetMetaData(false)
                    .setStatementInformation(false).setStatementText(false).build();

            final SQLResponseWriter writer = new JSONSQLWriter(request, response, sqlDeps, responseFormat);
            final SQLExecutor sqlExecutor = new SQLExecutor(sqlDeps);
            
            // The executor drives the writer while it runs the script, so the response body is
            // produced here.
            sqlExecutor.executeScript(script, writer, request, response);
        } catch ( IllegalArgumentException iae) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            // Commits the error status immediately.
            response.flushBuffer();
        }
    }
}
