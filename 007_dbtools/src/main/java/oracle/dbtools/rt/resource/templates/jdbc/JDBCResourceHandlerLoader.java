/*
 * Loads the handler for a template and HTTP method from the resource tables and builds a
 * ResourceHandler from it. load switches the principal to its APEX Listener form, opens a
 * transaction with it, reads the handler row together with a nested cursor of its parameters, and
 * maps each column onto the builder. If no handler matches, allowableMethods runs in the same
 * transaction and turns the template's configured methods into a 405 error. Parameter types and
 * content types are chosen from fixed strings stored in the rows.
 */
package oracle.dbtools.rt.resource.templates.jdbc;

import java.io.IOException;
import java.io.Reader;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.dbtools.common.jdbc.JDBCCallProvider;
import oracle.dbtools.common.jdbc.JDBCException;
import oracle.dbtools.common.jdbc.JDBCQuery;
import oracle.dbtools.common.query.ResultRow;
import oracle.dbtools.common.query.ResultRowIterator;
import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.StatementBuilder;
import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;
import oracle.dbtools.rt.jdbc.entity.JDBCIdentifiers;
import oracle.dbtools.rt.resource.templates.v2.ResourceHandler;
import oracle.dbtools.rt.resource.templates.v2.ResourceParameter;
import oracle.dbtools.rt.web.SecurityConstraint;
import oracle.dbtools.rt.web.WebException;

public class JDBCResourceHandlerLoader {
    
    private final JDBCCallProvider jdbc;
    
    public JDBCResourceHandlerLoader(JDBCCallProvider jdbc) {
        this.jdbc = jdbc;
    }

    /**
     * Returns the built handler, or null when neither a handler nor any supported method exists
     * for the template. Failures while reading the row become internal-error WebExceptions.
     */
    public ResourceHandler load(CompoundPrincipal principal, TenantIdentifier templateId, String method) {
    	// The transaction runs on the APEX Listener pool principal, but the identifier binds below
    	// still use the caller's principal.
    	CompoundPrincipal apexListener = ApexListenerJDBCPrincipal.apexListener(principal);
        JDBCResourceHandler.Builder builder = JDBCResourceHandler.jdbcBuilder();
        Iterator<ResultRow> rows = null;
        TenantIdentifier handlerId = null; 
        Transaction txn = null;
        JDBCQuery call = null;
        try {
        	txn = jdbc.transaction(apexListener);
            Map<String,Object> parameters = new HashMap<String,Object>();
            // Fills the :tenant_id and :id binds the keyed statements expect from the principal
            // and template id.
            JDBCIdentifiers.bind(parameters, principal, templateId);
            // Upper-casing makes a method such as "get" compare as "GET" against h.method.
            parameters.put("method", method.toUpperCase());
            call = jdbc.query(txn, GET_HANDLER_DATA_STMT, false);
            call.setFetchSize(20);
            call.bind(parameters);
            rows = call.execute();
            // This return is still inside try, so the finally below still closes the transaction
            // used by allowableMethods.
            if(!rows.hasNext()) {
            	// did not match any configured handler. throw 405 with configured alias methods
            	return allowableMethods(txn, principal, templateId);
            }
            //only the first matching handler is used
            ResultRow row = rows.next();
            // The handler id is built from the row's security_group_id and id columns.
            handlerId = JDBCIdentifiers.valueOf(row, "security_group_id","id");
            builder.id(handlerId);
            builder.contentType(contentType(
                    (String) row.get("source_type", String.class), 
                    (String) row.get("format", String.class)));
            builder.method((String) row.get("method", String.class));
            // A value such as "a/b,c/d" yields two acceptable types, each added in turn.
            String[] mimesAllowed = Text.commaDelimited((String) row.get("mimes_allowed", String.class));
            for(String mime : mimesAllowed) {
                builder.acceptable(mime);
            }
            // A null column leaves the builder's default in place; any value of zero or less
            // becomes 0, so -5 is stored as 0.
            Integer itemsPerPage = (Integer) row.get("items_per_page", Integer.class);
            if(null != itemsPerPage) {
                if(itemsPerPage <=0){
                    builder.itemsPerPage(0);
                } else {
                    builder.itemsPerPage(itemsPerPage);
                }
            }
            SecurityConstraint securityConstraint = SecurityConstraint.fromString((String) row.get("require_https",String.class));
            builder.securityConstraint(securityConstraint);
            // The source column is read fully into a string, and the reader is closed even when
            // copying fails.
            Reader source = null;
            try {
                source = (Reader) row.get("source", Reader.class);
                String content = StreamCopy.string(source);
                builder.content(content);
            } finally {
                Closeables.close(source);
            }
            // The nested parameters cursor is a result iterator of its own and is closed apart
            // from the outer rows.
            ResultRowIterator params = null;
            try {
                params = (ResultRowIterator) row.get("parameters", ResultRowIterator.class);
                parameters(builder, params);
            } finally {
                Closeables.close(params);
            }
        } catch (IOException e) {
            LOG.severe(e);
			throw WebException.internalError(e);
        } catch (SQLException e) {
			throw WebException.internalError(e);
		} finally {
            // Closes the rows, then the query, then the transaction, on both success and failure.
            Closeables.close(rows, call, txn);
        }
        return builder.build();
    }
    
    /**
     * Lists the template's methods from the services view and throws a 405 naming them. It returns
     * null only when the template has no methods at all. SQL errors are wrapped as JDBCException.
     */
    private ResourceHandler allowableMethods(Transaction txn, CompoundPrincipal principal,
			TenantIdentifier templateId) {
    	Iterator<ResultRow> rows = null;
        JDBCQuery call = null;
    	try {
	    	Map<String,Object> parameters = new HashMap<String,Object>();
            JDBCIdentifiers.bind(parameters, principal, templateId);
	        call = jdbc.query(txn, SUPPORTED_METHODS_STMT, false);
	        call.bind(parameters);
	        rows = call.execute();
	        if(rows.hasNext()) {
				List<String> supportedMethods = new ArrayList<String>();
				while(rows.hasNext()) {
					ResultRow row = rows.next();
					// Column 1 is handler_method, the only selected column.
					String supportedMethod = (String) row.get(1, String.class);
					supportedMethods.add(supportedMethod);
				}
				throw WebException.methodNotAllowed(supportedMethods);
	        }
			} catch (SQLException e) {
				throw JDBCException.wrap(e);
			} finally {
				Closeables.close(rows, call);
			}
			//no supported methods found for the template
			return null;
	}

	/**
	 * Adds one builder parameter per cursor row, in cursor order.
	 */
	private void parameters(JDBCResourceHandler.Builder builder, ResultRowIterator rows) {
        while(rows.hasNext()) {
            ResultRow row = (ResultRow) rows.next();
            String originalName = (String) row.get("name", String.class);
            String bindName = (String) row.get("bind_variable_name", String.class);
            // HEADER is the default, so a null or unknown source_type gives a header parameter;
            // only "URI" or "RESPONSE" give URI.
            ResourceParameter.Kind kind = ResourceParameter.Kind.HEADER;
            String source = (String) row.get("source_type", String.class);
            if("URI".equals(source) || "RESPONSE".equals(source)) {
                //source is URI or RESPONSE body
                kind = ResourceParameter.Kind.URI;
            }
            ParameterAccess access = ParameterAccess.value((String) row.get("access_method", String.class));
            Class<?> type = type((String) row.get("param_type", String.class));
            builder.parameter(kind, bindName, originalName, type, access);
        }
    }

    /**
     * Maps the stored param_type to a Java class; null or an unknown value such as "DATE" falls
     * back to String.
     */
    private Class<?> type(String paramType) {
        if("STRING".equals(paramType)) {
            return String.class;
        } else if("INT".equals(paramType)) {
            return Integer.class;
        } else if("DOUBLE".equals(paramType)) {
            return Double.class;
        } else if("BOOLEAN".equals(paramType)) {
            return Boolean.class;
        } else if("LONG".equals(paramType)) {
            return Long.class;
        } else if("TIMESTAMP".equals(paramType)) {
            return Timestamp.class;
        } else {
            return String.class; //default is string
        }
    }

    /**
     * Maps source_type and format to a content type. For example QUERY with CSV gives "csv/query",
     * QUERY with any other or a null format gives "json/query", and an unlisted type keeps the
     * generator default.
     */
    static String contentType(String type, String format) {
        String contentType = "oracle.dbtools.rt.web.ResourceGenerator";
        if("QUERY".equals(type)) {
            if("CSV".equals(format)) {
                contentType = "csv/query";
            } else {
                contentType = "json/query";
            }
        } else if("QUERY_1_ROW".equals(type)) {
            contentType = "json/query;type=single";
        } else if("PLSQL".equals(type)) {
            contentType = "plsql/block";
        } else if("FEED".equals(type)) {
            contentType = "json/query;type=feed";
        } else if("MEDIA".equals(type)) {
            contentType = "resource/lob";
        }
        return contentType;
    }

    
    /**
     * Selects the handler columns plus a nested cursor of its parameters, for handlers whose
     * security_group_id is the tenant's or 10 and whose template and method match. Key binds come
     * from JDBCIdentifiers, and "method" is declared as an extra bind.
     */
    private static final Statement GET_HANDLER_DATA_STMT = JDBCIdentifiers.keyParameter(
            StatementBuilder.query().
            append("select h.id, h.security_group_id, h.source_type, h.format, h.method, h.mimes_allowed, h.items_per_page, h.require_https , h.source, ").
            append("cursor(select p.name, p.bind_variable_name, p.source_type,p.access_method, p.param_type from wwv_flow_rt$parameters p ").
            append("where p.handler_id = h.id) parameters from wwv_flow_rt$handlers h where h.security_group_id  in (:tenant_id,10) and h.template_id = :id and h.method  = :method")
        	).parameter("method").build();
    
    private static final Log LOG = Log.get(JDBCResourceTemplateMatch.class);
    

    /**
     * The same tenant-or-10 filter as the handler query, keyed on template_id.
     */
    private static final String SUPPORTED_METHODS ="select handler_method from wwv_flow_rt$services where security_group_id  in (:tenant_id,10) and template_id = :id";
    private static final Statement SUPPORTED_METHODS_STMT = JDBCIdentifiers.keyParameter(
         StatementBuilder.query().append(SUPPORTED_METHODS)).build();


}
