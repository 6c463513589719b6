package oracle.dbtools.common.jdbc;

import java.io.Serializable;
import java.security.Principal;
import java.sql.Connection;
import java.sql.SQLException;

import oracle.dbtools.common.ecid.ECIDPrincipal;
import oracle.dbtools.common.util.CompoundPrincipal;

/**
 * A principal representing end-to-end metrics. Instances are immutable.
 */
public class JDBCMetricsPrincipal implements Principal, Serializable {
	
	private final EndToEndMetrics metrics;

	/*
	 * Package-private instance constructor.
	 */
	JDBCMetricsPrincipal(String ecid, String name, String module, String action) {
		// EndToEndMetrics holds the values; this principal only exposes the user as its name.
		metrics = EndToEndMetrics.builder()
			.ecid(ecid)
			.user(name)
			.module(module)
			.action(action)
			.build();
	}
	
	/**
	 * Get the principal name.
	 * @return The name of the principal.
	 */
	public String getName() {
		return metrics.user();
	}
	
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("JDBCMetricsPrincipal [metrics=");
		builder.append(metrics);
		builder.append("]");
		return builder.toString();
	}
	
	/**
	 * Create a metrics principal from its parts.
	 * @param principal A compound principal.  The compound principal should include an ECID principal.
	 * @param module An identifier for the client making the request.  Example: service context name plus resource 
	 *        id.
	 * @param action An identifier for the action of the request.  Example, http-method, resource path, and query parameters.
	 * @return A metrics principal.
	 */
	public static JDBCMetricsPrincipal metrics(CompoundPrincipal principal, String module, String action) {
		// An ECID is mandatory; without one no metrics principal can be built.
		ECIDPrincipal ecidPrincipal = principal.principal(ECIDPrincipal.class);
		if (ecidPrincipal == null) {
			throw new IllegalStateException();
		}
		String ecid = ecidPrincipal.getName();
		// The user is the compound principal's name, not the ECID principal's.
		String user = principal.getName();
		return new JDBCMetricsPrincipal(ecid, user, module, action);
	}
	
	/**
	 * Find the metrics principal in a compound principal.
	 * @param principal A compound principal containing a JDBCMetricsPrincipal.
	 * @return A metrics principal or null.
	 */
	static JDBCMetricsPrincipal principal(Principal principal) {
		// Returns null for any principal that is not compound or holds no metrics principal.
		JDBCMetricsPrincipal metrics = null;
        if (principal instanceof CompoundPrincipal) {
            CompoundPrincipal compound = (CompoundPrincipal) principal;
            metrics = compound.principal(JDBCMetricsPrincipal.class);
        }
        return metrics;	
	}
	
	/**
	 * Set the end-to-end metrics.
	 * @param conn A Database connection.
	 * @param metrics End-to-end database metrics.
	 */
	static void set(Connection conn, JDBCMetricsPrincipal metrics) {
		// Null metrics is a no-op; SQL failures are rethrown unchecked as JDBCException.
		if (ENABLED) {
		    if (metrics != null) {
		    	try {
		    		metrics.metrics.set(conn);  			
		    	} catch (SQLException e) {
		    		throw JDBCException.wrap(e);
		    	}
		    } 
		}
	}
	
	/*
	 * Flag to enable/disable metrics.
	 */
	private static boolean ENABLED = true;
		
	private static final long serialVersionUID = 8330586484284763764L;

}
