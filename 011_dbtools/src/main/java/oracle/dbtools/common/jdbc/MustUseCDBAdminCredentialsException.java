package oracle.dbtools.common.jdbc;

import java.sql.SQLException;

import oracle.dbtools.common.config.db.DataSourceIdentifier;

/**
 * Exception thrown when a non-CDB-admin credential is used for a pool connected to a cdb
 * 
 */
public class MustUseCDBAdminCredentialsException extends SQLException {
	
	/**
	 * Specified by Java Serialization Specification to ensure serializable class data consistency.
	 * 
	 */
	private static final long serialVersionUID = -8704206874719743192L;

	public MustUseCDBAdminCredentialsException(DataSourceIdentifier id) {
		// The message names the CDB_ADMINISTRATOR user type the caller must ask for; a null id
		// throws NullPointerException.
		super("The named pool is connected to a CDB, use getConnection(UserType.CDB_ADMINISTRATOR) instead: " + id.poolIdentifier().toString());
	}
	
}
