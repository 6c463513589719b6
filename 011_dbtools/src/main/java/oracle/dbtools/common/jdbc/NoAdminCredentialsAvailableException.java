package oracle.dbtools.common.jdbc;

import java.sql.SQLException;

import oracle.dbtools.common.config.db.DataSourceIdentifier;

/**
 * Exception thrown when no admin connection available
 * 
 */
public class NoAdminCredentialsAvailableException extends SQLException {
	
	/**
	 * Specified by Java Serialization Specification to ensure serializable class data consistency.
	 * 
	 */
	private static final long serialVersionUID = 5069632500822945895L;

	public NoAdminCredentialsAvailableException(DataSourceIdentifier id) {
		// The message names the pool whose configuration has no administrator credentials; a null
		// id throws NullPointerException.
		super("No Administrator credentials found in configuration settings for the pool named: " + id.poolIdentifier().toString());
	}
	
}
