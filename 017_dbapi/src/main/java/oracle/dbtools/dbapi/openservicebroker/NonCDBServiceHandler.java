/*
 * Provisions a database user in a non-container database for an Open Service Broker provisioning
 * request. provision converts the request's parameters map into a CreateUserRequest and validates
 * it, which includes checking that the user does not exist yet. It then renders the create-user
 * tash template with tokens built from the plan id and those parameters, and runs the resulting
 * PL/SQL script on the servlet's connection. If the script output is not the completion message,
 * or reading or running the script fails, the user is dropped when it now exists and an error is
 * raised; otherwise a 201 JSON body is written. tokens(String) supplies the service and plan ids
 * that the static catalog template uses.
 */
package oracle.dbtools.dbapi.openservicebroker;

import static oracle.dbtools.common.util.AssociativeArrays.fromMap;
import static oracle.dbtools.common.util.NullOrEmpty.nullOrEmpty;
import static oracle.dbtools.http.errors.Reason.reason;

import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.resources.Resource;
import oracle.dbtools.common.tash.TashTemplate;
import oracle.dbtools.common.util.AssociativeArray;
import oracle.dbtools.common.util.SQLScripts;
import oracle.dbtools.dbapi.DBAPIMessages;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.ServletResponseException;

public class NonCDBServiceHandler implements OpenServiceBrokerHandler {
	
    /**
     * Returns a row only when a user with the upper-cased name exists; dbms_assert.simple_sql_name
     * raises an error if the bound value is not a simple SQL name.
     */
    private static final String VERIFY_USER_STMT = 
		"select 1 from all_users where username = upper(dbms_assert.simple_sql_name(:username))";
	
    /**
     * Characters that make a grant entry invalid: double quote, single quote and newline, given to
     * containsIllegalChars in validate.
     */
    private static final String INVALID_GRANT_CHARS = "\"'\n";
    /**
     * Dynamic SQL is needed because a DDL statement cannot take the user name as a bind variable;
     * the name passes through dbms_assert.simple_sql_name before it is concatenated.
     */
    private static final String DROP_USER_STMT =
		"begin execute immediate 'drop user ' || dbms_assert.simple_sql_name(:username); end;";
    
    private static final String CREATE_USER_SQL_TASH = "oracle/dbtools/dbapi/openservicebroker/create_user_sql.tash";
    private static final String STATIC_CATALOG = "oracle/dbtools/dbapi/openservicebroker/static_catalog.tash";
    
    /**
     * Parameter paths named in error messages so the caller can tell which request field was
     * rejected.
     */
    private static final String PARAMETERS_GRANTS = "parameters.grants";
    private static final String PARAMETERS_PASSWORD = "parameters.password";
    private static final String PARAMETERS_USER = "parameters.user";
    private static final String PARAMETERS_URL_MAPPING_TYPE = "parameters.url_mapping_type";
    private static final String PARAMETERS_URL_MAPPING_PATTERN = "parameters.url_mapping_pattern";

    /**
     * Keys read by the create-user template; the URL mapping and auto REST keys are set only for
     * plans whose id starts with ORDS_ENABLED_PLAN_PREFIX.
     */
    private static final String TOKEN_KEY_AUTO_REST_AUTH = "auto_rest_auth";
    private static final String TOKEN_KEY_CREATE_ORDS_USER_PLAN = "create_ords_user_plan_id";
    private static final String TOKEN_KEY_CREATE_USER_PLAN = "create_user_plan_id";
    private static final String TOKEN_KEY_PASSWORD = "password";
    private static final String TOKEN_KEY_PRIVILEGE_OR_ROLE = "privilege_or_role";
    private static final String TOKEN_KEY_SERVICE_ID = "service_id";
    private static final String TOKEN_KEY_URL_MAPPING_PATTERN = "url_mapping_pattern";
    private static final String TOKEN_KEY_URL_MAPPING_TYPE = "url_mapping_type";
    private static final String TOKEN_KEY_USER = "user";

    /**
     * Joined with the encoded pool identifier to form catalog ids; tokens(String) builds ids from
     * these prefixes and tokens(plan_id, parameters) matches the ORDS prefix against the requested
     * plan_id, so both must use the same constants.
     */
    private static final String SERVICE_ID_PREFIX = "c03a85a4-dc35-db7d-3692-";

    private static final String ORDS_ENABLED_PLAN_PREFIX = "c03a85a4-dc35-c8ef-e432-";
    private static final String CREATE_USER_PLAN_PREFIX = "c03a85a4-dc35-c8ef-971e-";



    private final Resource createUserSQLTash;
    
    private final AbstractOpenServiceBroker osbServlet;

    NonCDBServiceHandler(final AbstractOpenServiceBroker osbServlet){
        this.osbServlet = osbServlet;
        // Looked up once here; provision opens a new stream on it for each request.
        createUserSQLTash = this.osbServlet.classLoaderResources().get(CREATE_USER_SQL_TASH);
    }
    
    /**
     * Oracle error codes looked for at the start of the error report, so that a script failure can
     * be reported as a rejected grants or user parameter.
     */
    private static final String ORA_INVALID_PRIVILEGE = "ORA-00990";
    private static final String ORA_INVALID_ROLE = "ORA-01919";
    private static final String ORA_INVALID_QUALIFIED_SQL_NAME = "ORA-44004";

	@Override
	public void provision(ProvisioningRequest provisioningRequest, HttpServletResponse resp) throws ServletResponseException {
    	try {
			// Jackson's convertValue throws IllegalArgumentException when the map does not fit
			// CreateUserRequest, and the outermost catch turns that into a bad request.
			final CreateUserRequest parameters = osbServlet.mapper().convertValue(provisioningRequest.parameters, CreateUserRequest.class);
			// Runs before any script is executed; it rejects missing or illegal values and an
			// existing user, and sets urlMappingType to BASE_PATH when it is absent, which the
			// template tokens then rely on.
			validate(parameters);

	        try(final InputStream resource = createUserSQLTash.inputStream()) {
	            final String createUserSQLTashString = osbServlet.streams().asString(resource);
	            final TashTemplate template = osbServlet.template(createUserSQLTashString, null);
	            final String script = template.render(tokens(provisioningRequest.plan_id, parameters));

	            osbServlet.log().fine("OpenServiceBrokerServlet create user PL/SQL script generated for user " + parameters.user);
	            // The script's output text; success is judged only by its exact match with the
	            // completion message below.
	            final String result = runScript(script);

	            // Any other output, including null, counts as failure even if some statements ran,
	            // so the user may already exist and is removed below.
	            if (result == null || !result.trim().equals("PL/SQL procedure successfully completed.")) {
	            	String errorReport = "";
	            	osbServlet.log().fine("OpenServiceBrokerServlet did not provision a new user. PL/SQL procedure did not successfully complete.");
	            	if (result != null) {
	            		errorReport = osbServlet.errorReport(result);
	            		osbServlet.log().fine("OpenServiceBrokerServlet result: " + errorReport);
	            	}

	            	//	rollback by removing any traces of <user>
	                try {
	                	// Checking first avoids a drop error when the script failed before it
	                	// created the user; a SQL failure here is only logged, so the script's own
	                	// error is still the one reported.
	                	if (doesUserExist(parameters.user)) {
	                		dropUser(parameters.user);
	                	}
					} catch (SQLException e) {
						osbServlet.log().fine(e);						
					}

	                // The code at the start of the report decides which parameter is blamed:
	                // privilege or role codes point to grants, the qualified name code points to
	                // user, and anything else returns the raw report.
	                if (errorReport != null && (errorReport.startsWith(ORA_INVALID_PRIVILEGE) || errorReport.startsWith(ORA_INVALID_ROLE))) {	                	
						throw new BadRequestException(
								reason("request",
										new TranslatableMessage(DBAPIMessages.class,
												"InvalidParameter",
												"Invalid request parameters",
												new Object[] { PARAMETERS_GRANTS })));
	                } else if (errorReport != null && errorReport.startsWith(ORA_INVALID_QUALIFIED_SQL_NAME)) {
						throw new BadRequestException(
								reason("request",
										new TranslatableMessage(DBAPIMessages.class,
												"InvalidParameter",
												"Invalid request parameters",
												new Object[] { PARAMETERS_USER })));
	                } else {
	                	throw new BadRequestException(
	    						reason("request",
	    								new TranslatableMessage(DBAPIMessages.class,
	    										"ERROR_PROCESSING_REQUEST",
	    										"Invalid request parameters",
	    										new Object[] { errorReport })));
	                }

	            }
	            // Status and content type are set before any JSON is written; the body is a state
	            // and description pair naming the new user.
	            try (final JsonGenerator json = osbServlet.createGenerator(resp.getWriter())) {
	                resp.setStatus(HttpServletResponse.SC_CREATED);
	                resp.setContentType(ContentTypes.JSON.mediaType());

	                json.writeStartObject();
	                json.writeStringField("state", "succeeded");
	                json.writeStringField("description", "Created user " + parameters.user);
	                json.writeEndObject();
	            } catch (IOException ioException) {
	                throw new InternalServerException(ioException);
	            }
	        } catch (IOException ioException) {
	        	osbServlet.log().severe(ioException);
	        	//	rollback by removing any traces of <user>
	        	try {
	        		if (doesUserExist(parameters.user)) {
	        			dropUser(parameters.user);
	        		}
	        	} catch (SQLException e) {
	        		osbServlet.log().fine(e);
	        	}
	        	throw new InternalServerException(ioException);
	        }
    	} catch (IllegalArgumentException ex) {
			throw new BadRequestException(
					reason("request", new TranslatableMessage(DBAPIMessages.class, "InvalidFormatException",
							"Invalid request parameters", new Object[] { "parameters" })));
    	}

	}

	@Override
	public String staticCatalogPath() {
		return STATIC_CATALOG;
	}

	@Override
	public Map<String, String> tokens(String encodedPoolIdentifier) {
        final Map<String, String> tokens = new HashMap<>();
        tokens.put(TOKEN_KEY_SERVICE_ID, SERVICE_ID_PREFIX + encodedPoolIdentifier);
        tokens.put(TOKEN_KEY_CREATE_USER_PLAN, CREATE_USER_PLAN_PREFIX + encodedPoolIdentifier);
        tokens.put(TOKEN_KEY_CREATE_ORDS_USER_PLAN, ORDS_ENABLED_PLAN_PREFIX + encodedPoolIdentifier);
        return tokens;
	}

    protected String runScript(final String script) throws IOException {
        // Runs the whole script on the servlet's connection and returns its output text, which
        // provision compares with the completion message.
        return SQLScripts.execute(osbServlet.connection(), script);
    }

    
    /**
     * True when the query returns a row; the name is upper-cased in SQL, so a lower-case request
     * name matches a user stored in upper case.
     */
    protected boolean doesUserExist(final String user) throws SQLException {
        try (final PreparedStatement ps = osbServlet.connection().prepareStatement(VERIFY_USER_STMT)) {
            ps.setString(1, user);
            return ps.executeQuery().next();
        }
    }
    
    /**
     * Used only to roll back a failed provision.
     */
    private void dropUser(final String user) throws SQLException {
        try (final PreparedStatement ps = osbServlet.connection().prepareStatement(DROP_USER_STMT)) {
            ps.setString(1, user);
            ps.execute();
        }
    }

    
    /**
     * Builds the template model: user and password always, and a grants list only when grants is
     * non-empty, with one entry per grant holding the grant and the user name, e.g. grants CONNECT
     * and RESOURCE give two entries.
     */
    private Map<String, ?> tokens(final String plan_id, final CreateUserRequest parameters) {
        final Map<String, Object> tokens = new HashMap<>();
        tokens.put(TOKEN_KEY_USER, parameters.user);
        tokens.put(TOKEN_KEY_PASSWORD, parameters.password);
        if (!parameters.grants.isEmpty()) {
            final List<AssociativeArray<String, String>> grants = new ArrayList<>();
            for (final String privilege_or_role : parameters.grants) {
                final Map<String, String> context = new HashMap<>();
                context.put(TOKEN_KEY_PRIVILEGE_OR_ROLE, privilege_or_role);
                context.put(TOKEN_KEY_USER, parameters.user);
                grants.add(fromMap(context));
            }
            tokens.put("grants", grants);
        }

        // Plans with the other prefix get no URL mapping or auto REST tokens, so the template sees
        // them as absent.
        if (plan_id.startsWith(ORDS_ENABLED_PLAN_PREFIX)) {
            tokens.put(TOKEN_KEY_URL_MAPPING_TYPE, parameters.urlMappingType);
            tokens.put(TOKEN_KEY_URL_MAPPING_PATTERN, parameters.urlMappingPattern);
            // Stored as the text true or false.
            tokens.put(TOKEN_KEY_AUTO_REST_AUTH, Boolean.toString(parameters.autoRESTAuth));
        }
        return tokens;
    }

    /**
     * Checks run in order and stop at the first failure, so each request reports only one rejected
     * parameter.
     */
    private void validate(final CreateUserRequest parameters) throws BadRequestException {
        if (parameters == null) {
			throw new BadRequestException(
					reason("request", new TranslatableMessage(DBAPIMessages.class,
							"MISSING_REQUIRED_PARAMETER", "Invalid request parameters",
							new Object[] { "parameters" })));
        }
        if (nullOrEmpty(parameters.user)) {
			throw new BadRequestException(
					reason("request", new TranslatableMessage(DBAPIMessages.class,
							"MISSING_REQUIRED_PARAMETER", "Invalid request parameters",
							new Object[] { PARAMETERS_USER })));
        } else if (osbServlet.containsIllegalChars(parameters.user.toCharArray())){
			throw new BadRequestException(
					reason("request", new TranslatableMessage(DBAPIMessages.class, "InvalidParameter",
							"Invalid request parameters", new Object[] { PARAMETERS_USER })));
        } else {
            try {
            	// A database error during the lookup is reported as an invalid user rather than as
            	// a server error.
            	if (doesUserExist(parameters.user)) {
        			throw new BadRequestException(
        					reason("request", new TranslatableMessage(DBAPIMessages.class, "InvalidParameterAlreadyExists",
        							"Invalid request parameters", new Object[] { PARAMETERS_USER, parameters.user })));
            	}
			} catch (SQLException e) {
				osbServlet.log().finer(e);
    			throw new BadRequestException(
    					reason("request", new TranslatableMessage(DBAPIMessages.class, "InvalidParameter",
    							"Invalid request parameters", new Object[] { PARAMETERS_USER })));
			}
        }
        if (nullOrEmpty(parameters.password)) {
			throw new BadRequestException(
					reason("request", new TranslatableMessage(DBAPIMessages.class,"MISSING_REQUIRED_PARAMETER",
							"Invalid request parameters", new Object[] { PARAMETERS_PASSWORD })));
        } else if (osbServlet.containsIllegalChars(parameters.password.toCharArray())) {
			throw new BadRequestException(
					reason("request", new TranslatableMessage(DBAPIMessages.class, "InvalidParameter",
							"Invalid request parameters", new Object[] { PARAMETERS_PASSWORD })));
        }
        // At least one grant is required; each one is then checked for quote and newline
        // characters.
        if (parameters.grants.isEmpty()) {
			throw new BadRequestException(
					reason("request", new TranslatableMessage(DBAPIMessages.class,"MISSING_REQUIRED_PARAMETER",
							"Invalid request parameters", new Object[] { PARAMETERS_GRANTS })));
        }
        else {
	        for (final String grant : parameters.grants) {
	            if (osbServlet.containsIllegalChars(INVALID_GRANT_CHARS, grant.toCharArray())) {
					throw new BadRequestException(
							reason("request", new TranslatableMessage(DBAPIMessages.class, "InvalidParameter",
									"Invalid request parameters", new Object[] { PARAMETERS_GRANTS })));
	            }
	        }
        }
        // The default is written back to the request object so that the token map built afterwards
        // carries it.
        if (parameters.urlMappingType == null) {
            parameters.urlMappingType = "BASE_PATH";
        } else if (! parameters.urlMappingType.matches("BASE_PATH|BASE_URL")) {
			throw new BadRequestException(
					reason("request", new TranslatableMessage(DBAPIMessages.class, "InvalidParameter",
							"Invalid request parameters", new Object[] { PARAMETERS_URL_MAPPING_TYPE })));
        }
        // The pattern is optional; only a supplied value is checked.
        if (parameters.urlMappingPattern != null && osbServlet.containsIllegalChars(parameters.urlMappingPattern.toCharArray())) {
			throw new BadRequestException(
					reason("request", new TranslatableMessage(DBAPIMessages.class, "InvalidParameter",
							"Invalid request parameters", new Object[] { PARAMETERS_URL_MAPPING_PATTERN })));
        }
    }


}
