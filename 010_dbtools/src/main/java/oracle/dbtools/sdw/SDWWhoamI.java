package oracle.dbtools.sdw;

import java.io.IOException;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.common.version.Version;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.servlet.HttpServletRequestPrincipal;
import oracle.dbtools.json.JSONBuilder;
import oracle.dbtools.json.JSONFormatter;
import oracle.dbtools.json.JSONOptions;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;

/**
 *  SDWWhoamI servlet identifies the user context information used while connected to SDW.
 *  
 *  This endpoint provides the authentication user being used for the connection and 
 *  the parsing schema user used in SDW. While details like authentication, authorization 
 *  and database version information are sent over in JSON format.     
 *
 */
@Dispatches({
    // Only principals holding the ResourceModules privilege reach this servlet; isUserAdmin
    // separately reports the SQL Administrator role.
    @PathTemplate(value = "/_sdw/_services/whoami/", requiresPrivilege = "oracle.dbtools.auth.privileges.builtin.ResourceModules")
})
@EnabledBy("feature.sdw")
@Provides
@Priority(5)
public class SDWWhoamI extends HttpServlet {

    private static final long serialVersionUID = 324325728483841L;
    /**
     * The constant representing user name
     */
    private static final String USER = "username"; 
    
    /**
     * The constant representing database schema
     */
    private static final String SCHEMA = "schema"; 
    
    /**
     * The constant representing pattern
     */
    private static final String PATTERN = "url-mapping"; 
    
    /**
     * The constant representing ords version
     */
    private static final String ORDS_VERSION = "ords-version"; 
    
    /**
     * The constant representing ords schema version
     */
    private static final String ORDS_SCHEMA_VERSION = "ords-schema-version"; 
    
    /**
     * The constant representing database major version
     */
    private static final String DB_MAJOR_VERSION = "db-major-version"; 
    
    /**
     * The constant representing database minor version 
     */
    private static final String DB_MINOR_VERSION = "db-minor-version"; 
    
    /**
     * The constant representing database is container database
     */
    private static final String DB_IS_CDB = "db-is-cdb"; 
    
    /**
     * The constant representing database session principle has SQL Admin role
     */
    private static final String USER_ADMIN = "user-admin";
    
    /**
     * The cloud service this user is connected too 
     */
    private static final String CLOUD_SERVICE = "cloud-service";

    /**
     * The context name used in the URL for this connection
     */
    private static final String CONTEXT_NAME = "ords-context-name";


    // Injected per request scope by the plugin framework; every query below runs on this one
    // connection as the REST-enabled schema.
    private final Connection conn;
    private final Log log;

    /**
     * Constructs a new servlet that reports the user context
     * of the provided connection as JSON
     *
     * @param conn the connection to provided to sql.
     * @param log the log used for warnings
     */
    @Inject
    SDWWhoamI(Connection conn, Log log) {
        this.conn = conn;
        this.log = log;
    }
    
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        // Defaults of empty strings mean a missing principal or an empty USER_ORDS_SCHEMAS row
        // still yields a complete JSON object.
        String userName="";
        String schema="";
        String pattern="";
        String version="";
        String ordsSchemaVersion="";
        String cloudService = "";
        Boolean isUserAdmin;
 
        if(req!=null && req.getUserPrincipal()!=null) {
            userName = req.getUserPrincipal().getName();
        }
        // Evaluated even when req is null; a ClassCastException there is logged and reported as
        // false instead of failing the request.
        isUserAdmin =isUserAdmin(req);
        
        try (PreparedStatement stmt=conn.prepareStatement("select PARSING_SCHEMA, PATTERN from USER_ORDS_SCHEMAS");
             ResultSet rs=stmt.executeQuery();){
            
            // Only the first row is read; if the view returns no rows, schema, pattern and
            // ords-version all stay empty, since version is set inside this branch.
            if (rs.next()){
                schema = rs.getString("PARSING_SCHEMA");
                pattern = rs.getString("PATTERN");
                version =  Version.INSTANCE.getVersion();
            }  
        } catch (SQLException e) {
            throw new InternalServerException(e);
        }
     
        Boolean isCDB;
        int dBmajorVersion;
        int dBminorVersion;
 
        try {
            Pair<Boolean, Integer> dBInformation = getDatabaseInformation(conn);
            isCDB=dBInformation.first();
            dBmajorVersion=dBInformation.second();
            // Minor version comes straight from the driver metadata, while the major version comes
            // from getDatabaseInformation, which also gates the container query on it.
            dBminorVersion = conn.getMetaData().getDatabaseMinorVersion();
        } catch (SQLException e) {
            throw new InternalServerException(e);
        }
        
        // try to get the cloud service, if this fails then not in cloud
        try {
            // A failure here is swallowed on purpose, so cloud-service stays an empty string
            // outside environments that expose this context value.
            cloudService = getProperty(conn, "SELECT SYS_CONTEXT('USERENV','CLOUD_SERVICE') FROM DUAL");
        } catch (SQLException e) {
            // do nothing, most likely not in cloud
        }

        try {
            // ORDS is tried first; if that call fails, ORDS_ADMIN is tried, and only a failure of
            // both turns into a server error.
            ordsSchemaVersion = getProperty(conn, "SELECT ORDS.INSTALLED_VERSION FROM DUAL");
        } catch(SQLException e1) {
           try {
               ordsSchemaVersion = getProperty(conn, "SELECT ORDS_ADMIN.INSTALLED_VERSION FROM DUAL");
               
           } catch (SQLException e2) {
               throw new InternalServerException(e2);
           }
        }
        
        // Unlike the principal check above, req is dereferenced here without a null test.
        String contextName = req.getServletContext().getContextPath();

        // Argument order must match generateJSONResponse, where two adjacent ints and two adjacent
        // Booleans could be swapped without a compile error.
        String jsonResponse=generateJSONResponse( userName,  schema,  pattern,  version,  ordsSchemaVersion,
                dBmajorVersion, dBminorVersion, isCDB, isUserAdmin, cloudService, contextName);

        try {
            resp.setContentType(ContentTypes.JSON.toString());
            resp.getWriter().print(jsonResponse);
            // Flushing commits the response so later container handling cannot replace the JSON
            // body.
            resp.flushBuffer();
        } catch (IOException e) {
            throw new InternalServerException(e);
        }
    }

    /**
     * Check is the user connected has SQL Admin role assigned
     * @param req http context for this request
     * @return true if the principal has the SQL Administrator role
     */
    private Boolean isUserAdmin(HttpServletRequest req) {
        // HttpServletRequestPrincipal.principal casts to RoleBasedPrincipal; a principal of
        // another type surfaces as the ClassCastException caught below.
        RoleBasedPrincipal pr = null;
        Boolean isAdmin = false;
        try{
           pr = HttpServletRequestPrincipal.principal(req);
                
        } catch (ClassCastException cce) {
            log.warning("SDW - Failed to determine if the user is admin. Principal is not and instance of RoleBasedPrincipal");
            log.warning(cce);
        }
        
        // When no role-based principal is available the result stays false.
        if (pr != null) {
           //return true if SQL Administrator
           isAdmin = pr.isUserInRole("SQL Administrator");
           
        }
        return isAdmin;
    }
   

    /**
     * Obtains the information about the database. It gets whether the connection is to the container root
     * and the major version of the database
     * @param conn connection
     * @return the container root flag and the major version
     */
    private Pair<Boolean,Integer> getDatabaseInformation (Connection conn)
            throws SQLException, InternalServerException {
        Boolean result = false;
        Integer dbMajorVersion =0;
        try {
             dbMajorVersion = conn.getMetaData().getDatabaseMajorVersion();
        } catch (SQLException e) {
            throw new InternalServerException(e);
        }
        // Container names exist only from release 12, so older databases always report false for
        // db-is-cdb without running the query.
        if (dbMajorVersion >= 12) {
            try(PreparedStatement stmt = conn.prepareStatement("select SYS_CONTEXT('USERENV', 'CON_NAME') NAME, SYS_CONTEXT('USERENV', 'CON_ID') con_id FROM DUAL");
                ResultSet rs = stmt.executeQuery();){
                if (rs.next()){
                    String container = rs.getString(1);
                    // True only at the root container; a pluggable database returns its own name
                    // and reports false.
                    if ("CDB$ROOT".equals(container))
                        result = true;
                }
            } catch (SQLException e) {
               throw e;
            }
        }
        return Pair.pair(result, dbMajorVersion);
    }
    
    /**
     * Lookup the property passed in from the database connection
     * @param conn
     * @param query
     * @return the first column of the first row, or an empty string
     * @throws SQLException
     */
    private String getProperty(Connection conn, String query) 
        throws SQLException {

        String result = "";
        
        try(PreparedStatement stmt = conn.prepareStatement(query);
            ResultSet rs = stmt.executeQuery();){
            // A SQL NULL in the first column leaves the result as an empty string, as does an
            // empty result set.
            if (rs.next() && null != rs.getString(1))
                result = rs.getString(1);
        } catch (SQLException e) {
            throw e;
        }

        return result;
    }

    /**
     * Generates the response for the  /whoami/ resource
     * @param currentUser
     * @param schema
     * @param pattern
     * @param ordsVersion
     * @param ordsSchemaVersion
     * @param majorVersion
     * @param minorVersion
     * @param isCDB
     * @param isAdmin
     * @param cloudService
     * @param contextName
     * @return the JSON text
     */
    private String generateJSONResponse(String currentUser, String schema,
                                        String pattern, String ordsVersion,
                                        String ordsSchemaVersion, int majorVersion,
                                        int minorVersion, Boolean isCDB, Boolean isAdmin, String cloudService, String contextName) {

        // Key order in the output follows the order of these put calls.
        JSONBuilder json = JSONBuilder.o(JSONOptions.DEFAULT_JSON_OPTIONS);
        json.p(USER,currentUser);
        json.p(SCHEMA,schema);
        json.p(PATTERN, pattern);
        json.p(ORDS_VERSION,ordsVersion);
        json.p(ORDS_SCHEMA_VERSION,ordsSchemaVersion);
        json.p(DB_MAJOR_VERSION, majorVersion);
        json.p(DB_MINOR_VERSION, minorVersion);
        json.p(DB_IS_CDB, isCDB);
        json.p(USER_ADMIN, isAdmin);
        json.p(CLOUD_SERVICE, cloudService);
        json.p(CONTEXT_NAME, contextName);

        StringWriter text = new StringWriter();
        JSONFormatter jsonf = new JSONFormatter(text);
        JSONBuilder.render(jsonf,json.options(), json.build());
        return text.toString();
    }
}
