package oracle.dbtools.sdw;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.app.CompletionItem;
import oracle.dbtools.app.CompletionList;
import oracle.dbtools.app.SqlCompleter;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.json.objects.JSONObjectsProvider;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.plugin.api.json.objects.JSONObject;
import oracle.dbtools.plugin.api.json.objects.JSONObjects;

/**
 * The SDW Insight or Code Completion service, which provides auto completion
 * candidates for SQL Developer Web.
 */

@Dispatches( { @PathTemplate(
    value = "/_sdw/_services/insight/",
    methods = "POST",
    requiresPrivilege = "oracle.dbtools.auth.privileges.builtin.ResourceModules",
    accepts = "application/sql") })
@EnabledBy("feature.sdw")
@Provides
@Priority(5)
public class SDWInsight extends HttpServlet {
    private static final long serialVersionUID = 3213217247175217841L;

	/* Constants and variables for the common SQL Insight form keys. */
	private static final String SQL_FORM_KEY 			= "input";
	private static final String POSITION_FORM_KEY 		= "position";
	private static final String INSIGHT_KEYWORD_KEY = "keyword";
	private static final String INSIGHT_TYPE_KEY 	= "type";
	private static final String RESP_ITEMS_KEY      = "items";
    private final Connection conn;
    private final JSONStreams json;

    /**
     * Constructs the SDW Insight or Code Completion service (CONTENT_TYPE = 'application/sql').
     *
     * @param conn the JDBC connection
     * @param json the JSON streams used to write the response
     */
    @Inject
    SDWInsight(final Connection conn, final JSONStreams json) {
        this.conn = conn;
        this.json = json;
    }

    @Override
    protected void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {

    	String 	jsonBody = "";
    	final Map<String, String> parameters = new HashMap<>();
    	JSONObject jsonRoot = null;
		
		try {
			jsonBody = StreamCopy.string(req.getInputStream());
		} catch (IOException e) {
			throw new BadRequestException(e, new Reason[0]);
		}
		
		try {
			
			// A body that is not a JSON object, including malformed JSON, fails the cast or the
			// parse and becomes a bad request.
			jsonRoot = (JSONObject) JSON_PROVIDER.read(jsonBody);
			
			for (String propertyName : jsonRoot.propertyNames()) {
				// Every property value is turned into its string form, so a numeric position
				// arrives as digits that are parsed below.
				parameters.put(propertyName, jsonRoot.get(propertyName).toString());
			}
		
        } catch (Throwable e) {
			throw new BadRequestException(e, new Reason[0]);
		}

        // Resolve the SQL string and cursor position.
        final String    sqlText = parameters.get(SQL_FORM_KEY);
		final String    rawPosition = parameters.get(POSITION_FORM_KEY);
        Integer         position = 0;

        try {
            // A missing position gives null, which parseInt rejects, so the request becomes a bad
            // request.
            position = Integer.parseInt(rawPosition);
        } catch (NumberFormatException e) {
            throw new BadRequestException(e, new Reason[0]);
        }

        // Perform the completion lookup with the helper class.
        final SqlCompleter      completer = new SqlCompleter(conn);
        final CompletionList    candidates = completer.complete(sqlText, position);

        // Write the JSON response.
        writeJSONCandidates(resp.getWriter(), candidates);

        try {
        	
            resp.setContentType(ContentTypes.JSON.toString());
            resp.flushBuffer();
        
        } catch (final IOException e) {
            throw new InternalServerException(e, new Reason[0]);
        }
    }

    /**
     * Writes the JSON response containing the Insight candidates to the response stream writer, as an array
     * assigned to the {@link #RESP_ITEMS_KEY} property name. Max 10 candidates are returned.
     *
     * @param writer        The response stream Writer object
     * @param candidates    The CompletionList object returned by the helper class
     */
    private void writeJSONCandidates (	final PrintWriter 		writer,
                                        final CompletionList    candidates )
    {
        final JSONWriter jw = json.jsonWriter(writer);

        jw.startObject();
            jw.propertyName(RESP_ITEMS_KEY);

            jw.startArray();

                int         resultCount = 0;
                CompletionItem  item;

                if (candidates != null && candidates.size() > 0) {

                    List<CompletionItem> candidateList  = candidates.entries;

                    itemIter:
                    for (Iterator<CompletionItem> i = candidateList.iterator(); i.hasNext(); ) {

                        // Stops after INSIGHT_MAX_LIMIT items; for example, with 25 candidates
                        // only the first 10 in list order are written.
                        if (resultCount == INSIGHT_MAX_LIMIT) {
                            break itemIter;
                        } else {
                            item = i.next();

                            jw.startObject();
                                jw.property(INSIGHT_KEYWORD_KEY, item.entry);
                                // The candidate type is written as its enum constant name.
                                jw.property(INSIGHT_TYPE_KEY, item.type.name());
                            jw.endObject();

                            resultCount++;
                        }

                    }
                }
            jw.endArray();
        jw.endObject();

    }
    
    /** Max limit for the number of insight items to return. */
    private final static Integer INSIGHT_MAX_LIMIT = 10;
    
    /** JSON provider. */
    private final static JSONObjects JSON_PROVIDER = new JSONObjectsProvider(); 

}
