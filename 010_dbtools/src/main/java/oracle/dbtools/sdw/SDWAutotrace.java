package oracle.dbtools.sdw;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.Statements;
import oracle.dbtools.common.stmt.jdbc.BindableQuery;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.errors.UnsupportedMediaTypeException;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.plugin.api.json.objects.JSONObjects;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.rest.script.InputRecognizer;
import oracle.dbtools.rest.script.SQLDependencies;
import oracle.dbtools.rest.script.model.SQLProcess;
import oracle.dbtools.rest.script.model.SQLRequest;
import oracle.dbtools.rest.script.model.Script;
import oracle.dbtools.rest.script.model.bind.SQLBind;
import oracle.dbtools.restsql.SQLServlet;
import oracle.dbtools.restsql.input.JSONRecognizer;
import oracle.dbtools.restsql.util.binds.DataValueBindConverter;

import org.apache.commons.fileupload.util.Streams;

@Dispatches({ 
    @PathTemplate(
    		value = "/_sdw/_services/autotrace/",
    		methods = "POST",
    		requiresPrivilege = "oracle.dbtools.auth.privileges.builtin.ResourceModules"
    ) 
})
@EnabledBy("feature.sdw")
@Provides
@Priority(5)
public class SDWAutotrace extends HttpServlet
{   
	private static final long serialVersionUID = 3213888247175517841L;

    /** The statistics level session initialization. */
    private static final String AUTOTRACE_SESSION_SETUP     
    	= "begin\n execute immediate 'alter session set statistics_level=ALL';\n end;";

    /** The statistics level session restore. */
    private static final String AUTOTRACE_SESSION_RESTORE   
    	= "begin\n execute immediate 'alter session set statistics_level=TYPICAL';\n end;";

    /** The autotrace statement query. */
    private static final String AUTOTRACE_STATEMENT
            = "select name,value, ROW_NUMBER() OVER (ORDER BY pt.STATISTIC#) num from V$STATNAME sn, V$mystat pt where sn.STATISTIC# = pt.STATISTIC# order by lower(name)";

    /** Autotrace entry keys. */
    private static final String AT_NAME_KEY                 = "name";
    private static final String AT_VALUE_KEY                = "value";

    /** Autotrace response keys. */
    private static final String RESP_ITEMS_KEY              = "items";
    private static final String ERR_ITEMS_KEY               = "errors";
    private static final String ERR_CODE_ITEMS_KEY          = "errorCode";
    private static final String ERR_DETAIL_ITEMS_KEY        = "errorDetails";

    /** Local dependencies. */
    private final Connection        conn;
    private final JSONStreams       json;
    private final JDBCStatements    jdbc;
    private final Statements        stmts;
    private final Log               LOG;
    private final SQLDependencies   sqlDeps;
    private final JSONObjects       jsonObjects;
    private final JSONStreams       jsonStreams;
    private final PathTemplates     pathTemplates;

    /** Request content type for a JSON SQL request. */
    private static final String POST_REQUEST_CONTENT_TYPE_JSON = "application/json";
    
    /** Request content type for a plain SQL statement. */
    private static final String POST_REQUEST_CONTENT_TYPE_SQL = "application/sql";
    
    /** Request API context. */
    private static final String REQUEST = "request";
    
    /**
     * Constructs the SDW Autotrace service (CONTENT_TYPE = 'application/json' or 'application/sql').
     * 
     * @param conn
     *            the JDBC connection
     * @param log
     *            the application log object
     * @param sqlDeps
     *            the sqlDependencies helper class
     */
    @Inject
    SDWAutotrace(Connection conn, JDBCStatements jdbc, Statements stmts, JSONStreams json, Log log, JSONObjects jsonObjects, JSONStreams jsonStreams,
                 PathTemplates pathTemplates, SQLDependencies sqlDeps)
    {
        this.conn = conn;
        this.jdbc = jdbc;
        this.json = json;
        this.stmts = stmts;
        this.LOG = log;
        this.jsonObjects = jsonObjects;
        this.jsonStreams = jsonStreams;
        this.pathTemplates = pathTemplates;
        this.sqlDeps = sqlDeps;
    }

    /**
     * Retrieves the current set of session statistics. (See {@link #AUTOTRACE_STATEMENT}).
     * @return the current session statistics
     * @throws SQLException the JDBC exception
     */
    private Map<BigDecimal, AutotraceEntry> getInitialAutotraceMap ()
    		throws SQLException
    {
        final Map<BigDecimal, AutotraceEntry> autotraceMap = new HashMap<BigDecimal, AutotraceEntry>();

        // Both the snapshot and the user statement run on the same connection, so the V$MYSTAT
        // values describe only this session.
        try (   PreparedStatement   p = conn.prepareStatement(AUTOTRACE_STATEMENT);
                ResultSet           rs = p.executeQuery() ) {

            while (rs.next()) {

                // NUM is a row number over STATISTIC#, used as the map key; it lines up with the
                // later snapshot only while both queries return the same set of statistics.
                final BigDecimal    key     = rs.getBigDecimal("NUM");
                final BigDecimal    value   = rs.getBigDecimal("VALUE");
                final String        name    = rs.getString("NAME");

                final AutotraceEntry entry = new AutotraceEntry();
                entry.name = name;
                entry.value = value;

                autotraceMap.put(key, entry);
            }

        } catch (SQLException e) {
            throw e;
        }

        return autotraceMap;
    }

    /**
     * Retrieves the subtracted session statistics; entries that grew by less than one are removed.
     *
     * @param 	autotraceMap The initial set of session statistics
     * @return 	the difference of the new and the initial session statistics
     * @throws 	SQLException the JDBC exception
     */
    private Map<BigDecimal, AutotraceEntry> getAutotraceSubtraction (final Map<BigDecimal, AutotraceEntry> autotraceMap)
    		throws SQLException
    {
        // Runs the same query as the baseline snapshot, so rows match by the NUM key; the map
        // passed in is updated in place and returned.
        try (   PreparedStatement   p = conn.prepareStatement(AUTOTRACE_STATEMENT);
                ResultSet           rs = p.executeQuery() ) {

            while (rs.next()) {

                final BigDecimal    key     = rs.getBigDecimal("NUM");
                final BigDecimal    value   = rs.getBigDecimal("VALUE");
                final String        name    = rs.getString("NAME");

                final AutotraceEntry oldEntry = autotraceMap.get(key);

                // A statistic seen now but not in the first snapshot has no baseline, so its full
                // current value is stored as if it were the delta.
                if (oldEntry == null) {

                    final AutotraceEntry entry = new AutotraceEntry();
                    entry.name = name;
                    entry.value = value;

                    autotraceMap.put(key, entry);

                } else {

                    final BigDecimal oldValue     = oldEntry.value;
                    final BigDecimal subtraction  = value.subtract(oldValue);

                    // Deltas below one are dropped, so a statistic that did not move, or moved by
                    // a fraction, is not reported; for example 1500 before and 1502 after keeps
                    // the entry with value 2.
                    if (subtraction.compareTo(BigDecimal.valueOf(1L)) < 0) {
                        autotraceMap.remove(key);
                    } else {

                        final AutotraceEntry subtractionEntry = new AutotraceEntry();
                        subtractionEntry.name  = oldEntry.name;
                        subtractionEntry.value = subtraction;

                        autotraceMap.put(key, subtractionEntry);
                    }
                }
            }

        } catch (SQLException e) {
            throw e;
        }

        return autotraceMap;
    }

    /**
     * Performs the user query inside the autotrace session.
     *
     * @param 	script A script object, with one user statement as a member.
     * @throws 	SQLException the JDBC exception
     */
    private void executeUserQuery(final Script script)
    		throws SQLException
    {
        try {
            // Only the first request of the first process in the script is traced, and only the
            // first SQL text of that request; any other statements are ignored.
            final SQLRequest	sqlReq	= (SQLRequest)((SQLProcess)script.iterator().next()).iterator().next();
            final String        sql     = (String) sqlReq.getSQLs().get(0);
            final Statement.Builder b = sqlDeps.stmts.query().append(sql);

            for (final SQLBind bind : sqlReq.getBinds()) {
            	b.parameter(bind.getName(), bind.getDataType(), bind.getAccess());
            }

            final Statement     stmt  = (Statement) b.build();

            try (   BindableQuery query = sqlDeps.jdbc.query(sqlDeps.conn, stmt) ) {

                // Bind values from the request are applied by name to the parameters declared
                // above.
                query.bind(new DataValueBindConverter(sqlReq.getBinds()).convertToMap());

                // The result set is opened only to run the query and is closed without reading any
                // rows; only the change in statistics is reported.
                try (   ResultSet	rs	= query.executeQuery() ) {

                }

            } catch (SQLException e) {
                throw e;
            }

        } catch (SQLException e) {
        	throw e;
        }
    }

    /**
     * Performs the user query inside the autotrace session.
     *
     * @param 	userStatement The user statement
     * @throws 	SQLException the JDBC exception
     */
    private void executeUserQuery(final String userStatement)
    		throws SQLException
    {
        try {

            // A plain SQL body is run as a single query with no binds.
            final Statement.Builder b = stmts.query().append(userStatement);
            final Statement
            userStmt   = (Statement) b.build();

            try (   BindableQuery     query = jdbc.query(conn, userStmt);
                    final ResultSet	userRs	= query.executeQuery() ) {

            } catch (SQLException e) {
                throw e;
            }

        } catch (SQLException e) {
        	throw e;
        }
    }

    @Override
    protected void doPost(final HttpServletRequest req, final HttpServletResponse resp)
            throws ServletException, IOException
    {
        // Determine request mime types.
        final String        contentType = req.getContentType();
        String              USER_STATEMENT = null;
        InputRecognizer     inputRecognizer;
        Script              script = null;

        // The check uses startsWith so that values carrying parameters, such as a charset, still
        // match.
        if (contentType != null && contentType.startsWith(POST_REQUEST_CONTENT_TYPE_JSON)) {

            // Read the SQL request JSON.
            inputRecognizer = new JSONRecognizer(req.getReader(), sqlDeps, req);
            script = inputRecognizer.getScript();

        } else if (contentType != null && contentType.startsWith(POST_REQUEST_CONTENT_TYPE_SQL)) {

            // Read the SQL request body from the inputstream.
            USER_STATEMENT = Streams.asString(req.getInputStream());

        } else {
            throw new UnsupportedMediaTypeException(new Reason[] { Reason.reason(REQUEST, SQLServlet.ERROR_CONTENT_TYPE_NOT_ACCEPTED) });
        }

        Map<BigDecimal, AutotraceEntry> autotraceMap = new HashMap<BigDecimal, AutotraceEntry>();
        List<SQLException> exceptions = new ArrayList<SQLException>();

        try {
            // Order matters: the session is switched to statistics level ALL before the baseline
            // is taken, the user statement runs, and then a second snapshot is compared against
            // the first.
            prepareSession();
            autotraceMap = getInitialAutotraceMap();

            // Execute the user statement.
            if (script != null)
                executeUserQuery(script);
            else
                executeUserQuery(USER_STATEMENT);

            // Get the statistics difference caused by the user statement.
            autotraceMap = getAutotraceSubtraction(autotraceMap);

        } catch (SQLException e) {
            // SQL errors are collected rather than thrown, so the response still comes back as
            // JSON with an errors array; no statistics are reported for a failed run.
            exceptions.add(e);
            autotraceMap.clear();
        } finally {
            try {
                restoreSession();
            } catch (SQLException e) {
                exceptions.add(e);
            }
        }

        try { //Write the JSON response.

            // The body is written before the content type is set.
            writeJSONResponse(exceptions, resp, autotraceMap);
            resp.setContentType(ContentTypes.JSON.toString());
            resp.flushBuffer();

        } catch (IOException e) {
            throw new InternalServerException(e, new Reason[0]);
        }
    }

    /**
     * Writes the JSON response (appends to the IO stream without flushing or closing).
     * @param exceptions    not null (empty is fine)
     * @param resp          not null
     * @param autotraceMap  not null (empty is fine)
     * @throws IOException upon exception writing to the response stream
     */
    private void writeJSONResponse (    final List<SQLException>                exceptions,
    									final HttpServletResponse               resp,
    									final Map<BigDecimal, AutotraceEntry> 	autotraceMap )
    		throws IOException
    {
        final JSONWriter jw = json.jsonWriter(resp.getWriter());

        jw.startObject();
        writeJSONExceptions(exceptions, jw);
        writeJSONCandidates(autotraceMap, jw);

        jw.endObject();
    }

    /**
     * Writes the JSON breakdown of the exception stack in {@link #ERR_ITEMS_KEY} of the response stream.
     * @param exceptions    not null
     * @param jw            not null
     * @throws IOException upon exception writing to the response stream
     */
    private void writeJSONExceptions (  final List<SQLException>    exceptions,
                                        final JSONWriter            jw )
            throws IOException
    {
        // The errors property is left out entirely when no exception happened.
        if ((exceptions != null) && (!exceptions.isEmpty())) {

            jw.propertyName(ERR_ITEMS_KEY);

                jw.startArray();

                    for (final SQLException exception : exceptions) {

                        jw.startObject();
                        // The error code is written as a string, not a number.
                        jw.property(ERR_CODE_ITEMS_KEY,     "" + exception.getErrorCode());
                        jw.property(ERR_DETAIL_ITEMS_KEY,   exception.getMessage());
                        jw.endObject();
                    }

                jw.endArray();
            }
    }

    /**
     * Writes the non-zero autotrace statistics to the response stream, as an array
     * assigned to the {@link #RESP_ITEMS_KEY} property name.
     * @param entries The autotrace statistics map, or null
     * @param jw the JSON writer
     */
    private void writeJSONCandidates (  final Map<BigDecimal, AutotraceEntry>   entries,
                                        final JSONWriter                        jw )
    {
        jw.propertyName(RESP_ITEMS_KEY);
            jw.startArray();

                if (entries != null) {

                    final Collection<AutotraceEntry> coll =  entries.values();

                    if (coll != null && coll.size() > 0) {

                        for (final AutotraceEntry entry : coll) {

                            // Zero values are skipped here as well, which also drops baseline
                            // entries that were never matched by the second snapshot.
                            if (entry != null && entry.value.compareTo(BigDecimal.ZERO) != 0) {
                                jw.startObject();
                                jw.property(AT_NAME_KEY,  entry.name);
                                jw.property(AT_VALUE_KEY, entry.value.toString());
                                jw.endObject();
                            }
                        }
                    }
                }
            jw.endArray();
        }

    /**
     * Performs all autotrace setup. Currently this entails:
     * Sets the session statistics_level to ALL.
     * @throws SQLException The JDBC exception
     */
    private void prepareSession ()
    		throws SQLException
    {
        try (PreparedStatement p = conn.prepareCall(AUTOTRACE_SESSION_SETUP)) {
            p.execute();
        } catch (SQLException e) {
            LOG.warning("[SDW] ERROR PREPARING THE JDBC SESSION FOR AUTOTRACE");
            throw e;
        }
    }

    /**
     * Performs all autotrace cleanup and restoration. Currently this entails:
     * Rolls back the transaction and sets the session statistics_level to TYPICAL.
     * @throws SQLException The JDBC exception
     */
    private void restoreSession ()
    		throws SQLException
    {
        try {

            // Rollback first.
            conn.rollback();
            try (PreparedStatement p = conn.prepareCall(AUTOTRACE_SESSION_RESTORE)) {
                p.execute();
            }

        } catch (SQLException e) {
            LOG.severe("[SDW] ERROR RESTORING THE JDBC SESSION AFTER AUTOTRACE");
            throw e;
        }
    }

    /** Convenience class for autotrace statistics used throughout the lifecycle of a request. */
    class AutotraceEntry {
        String     name = "";
        BigDecimal value = BigDecimal.valueOf(0L);
    }

}
