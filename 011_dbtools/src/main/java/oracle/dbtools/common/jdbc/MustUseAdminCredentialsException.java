package oracle.dbtools.common.jdbc;

import java.sql.SQLException;

import oracle.dbtools.common.config.db.DataSourceIdentifier;

/**
 * Exception thrown when a non-admin credential is used for pool not connected to a cdb
 * 
 */
public class MustUseAdminCredentialsException extends SQLException {
	
	/**
	 * Specified by Java Serialization Specification to ensure serializable class data consistency.
	 * 
	 */
	private static final long serialVersionUID = 7593051210869808662L;
	
	MustUseAdminCredentialsException(DataSourceIdentifier id) {
		// The pool identifier is put in the message; a null id throws NullPointerException here
		// before the exception is built.
		super("The named pool is not connected to a CDB, use getConnection(UserType.ADMINISTRATOR) instead: " + id.poolIdentifier().toString());
	}
	
}
