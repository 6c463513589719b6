/*
 * Generates an analytic view model as JSON from a POSTed JSON request naming a fact table,
 * optional dimension tables, model metadata and an accuracy percentage. doPost reads the whole
 * body and pulls out the fields. It then configures and runs a JDBC analyzer on the injected
 * connection and builds the JSON through an OAV creator. Next it marks the model as generated
 * through UpdateAVModel and writes the JSON back. Any failure is rethrown as BadRequestException,
 * and onError turns errors into a JSON body built by AutoAVError.
 */
package oracle.avdesigner;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;

import javax.inject.Inject;
import javax.inject.Named;
import javax.json.Json;
import javax.json.JsonNumber;
import javax.json.JsonObject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.analysis.jdbc.JDBCAnalyzer;
import oracle.analysis.jdbc.JDBCAnalyzerConfig;
import oracle.dbtools.common.locale.LocalePreferences;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

/**
 * Callers need the ResourceModules privilege, and the endpoint sits under the same /_adpavd/
 * prefix as the static content.
 */
@Dispatches(@PathTemplate(value="/_adpavd/_services/autoav/", requiresPrivilege="oracle.dbtools.auth.privileges.builtin.ResourceModules"))
@EnabledBy("feature.sdw")
@Provides
@Priority(value=5)
public class AutoAV extends HttpServletBase {
    
    /**
     * These are the keys expected in the request JSON object.
     */
    public static final String FACT_TABLE_PARAM = "fact";
    public static final String SOURCES_PARAM = "sources";
    public static final String OWNER_PARAM = "owner";
    public static final String NAME_PARAM = "name";
    public static final String CAPTION_PARAM = "caption";
    public static final String DESCRIPTION_PARAM = "description";
    public static final String CODE_PARAM = "code";
    public static final String ACCURACY_PARAM = "accuracy";
    public static final String PROGRESS_KEY_PARAM = "progresskey";

    private final Connection conn;
    private final Log log;
    /**
     * Each servlet creates its own factory for streaming error responses, while the mapper is
     * injected.
     */
    private final JsonFactory jsonFactory;
    private final ObjectMapper jsonMapper;

    private static final long serialVersionUID = 324325728483841L;

    @Inject
    AutoAV(@Named("ords") Connection conn, Log log, ObjectMapper jsonMapper) {
        this.conn = conn;
        this.log = log;
        this.jsonFactory = new JsonFactory();
        this.jsonMapper = jsonMapper;
    }
    
    /**
     * The analyzer must already have run its analysis before this is called, as doPost does.
     */
    private String getAVMODELJSON(JDBCAnalyzer jdbcAnalyzer, String name, String caption , String description , String projectCode) throws Exception {
        oracle.analysis.relational.OavCreator oavCreator = new oracle.analysis.relational.OavCreator(jdbcAnalyzer);
        return oavCreator.getJson(name, caption, description, projectCode);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        
        String jsonStr = "";
        
        try
        {
            
            // The body is read fully into memory before parsing.
            String dataPayload = getPayloadBody(req);
            
            JsonObject payloadBody = Json.createReader(new StringReader(dataPayload)).readObject();
            
            // getString throws if the key is absent or not a string, so fact, owner, name,
            // caption, description and code are mandatory.
            String factTable = payloadBody.getString(FACT_TABLE_PARAM);
            
            // The sources key must still be present even when its value is null, because isNull
            // throws on an absent key.
            String sources = null;
            if(!payloadBody.isNull(SOURCES_PARAM))
                sources = payloadBody.getString( SOURCES_PARAM );
            
            // A comma-separated list such as "SALES_DIM,TIME_DIM" becomes two dimension table
            // names. A null or empty value leaves the array empty.
            String[] dimTableList = new String[0];
            if ((sources != null) && (sources.length() > 0))
                dimTableList = sources.split(",");
            
            String owner = payloadBody.getString( OWNER_PARAM);
            String name  = payloadBody.getString( NAME_PARAM);
            String caption = payloadBody.getString( CAPTION_PARAM);
            String description = payloadBody.getString (DESCRIPTION_PARAM);
            String projectCode = payloadBody.getString( CODE_PARAM);
            
            JsonNumber accuracy = payloadBody.getJsonNumber(ACCURACY_PARAM);
            // The cast applies before the division, so a value of 95 becomes the float 0.95.
            float accuracyPct = (float)accuracy.doubleValue()/100;
            
            String progressKey = null;
            if(!payloadBody.isNull(PROGRESS_KEY_PARAM))
                progressKey = payloadBody.getString(PROGRESS_KEY_PARAM);
            
            JDBCAnalyzerConfig conf = new JDBCAnalyzerConfig();
            conf.setAccuracy(accuracyPct);
            
            JDBCAnalyzer jdbcAnalyzer = new JDBCAnalyzer(conn, factTable, dimTableList, name, conf);
            
            // With no progress key, the plain analysis runs. Otherwise the owner and key are
            // passed so the analysis can be tracked under that key.
            if(payloadBody.isNull(PROGRESS_KEY_PARAM)) {
                jdbcAnalyzer.analyze();
            }
            else {
                jdbcAnalyzer.analyze(owner, progressKey);
            }
            
            jsonStr = getAVMODELJSON(jdbcAnalyzer, name, caption, description, projectCode);
            
            // The completion flag is set only after the JSON was built without error. The key it
            // uses is the model name, or the progress key when one was given.
            if(payloadBody.isNull(PROGRESS_KEY_PARAM))
                UpdateAVModel.markComplete(this.conn, owner, name);
            else
                UpdateAVModel.markComplete(this.conn, owner, progressKey);
                    
            // The response is sent as JSON and flushed at once, which commits it.
            resp.setContentType(oracle.dbtools.common.mime.ContentTypes.JSON.toString());
            resp.getWriter().print ( jsonStr  );
            resp.flushBuffer();
            
        } catch (Exception e) {
            // Parse, analysis and database errors all become BadRequestException, with the
            // original exception kept as the cause.
            throw new BadRequestException(e);
        } 
    }
    
    @Override
    public boolean onError(HttpServletRequest request, HttpServletResponse response, int statusCode, Throwable cause) throws ServletException, IOException {
        // Once the response is committed, the status and headers can no longer change, so the
        // error is not handled here.
        if (response.isCommitted()) {
          return false;
        }
        // The try-with-resources closes the generator, which also ends the output written through
        // the response writer.
        try (JsonGenerator json = this.jsonFactory.createGenerator(response.getWriter())) {
          response.setContentType(ContentTypes.JSON.mediaType());
          response.setStatus(statusCode);
          // The error class name and the inner cause's message form the JSON error body.
          this.jsonMapper.<Object>writeValue(json, AutoAVError.from(LocalePreferences.INSTANCE.preference(request), cause));
        } catch (IOException e) {
          this.log.fine(e);
          // Returning false reports that the error response could not be written.
          return false;
        } 
        return true;
    }
    
    private String getPayloadBody(HttpServletRequest request) throws IOException{
        
        StringBuilder buffer = new StringBuilder();
        BufferedReader reader = request.getReader();
        
        String line;
        // readLine drops line terminators, so the lines are joined with no separator between them.
        while( (line =reader.readLine()) != null )
            buffer.append(line);
        
        String data = buffer.toString();        
        return data;
    }

}
