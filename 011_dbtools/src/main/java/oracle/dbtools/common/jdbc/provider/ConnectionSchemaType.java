package oracle.dbtools.common.jdbc.provider;

/**
 * Which credentials of a pool a connection is made with.
 */
public enum ConnectionSchemaType {
	/**
	 * The pool's own user ({@code db.username}).
	 */
	DEFAULT,
	/**
	 * The administrator of the database ({@code db.adminUser}); not for a pool connected to a CDB.
	 */
	ADMINISTRATOR,
	/**
	 * The administrator of the container database ({@code db.cdb.adminUser}); only for a pool
	 * connected to a CDB.
	 */
	CDB_ADMINISTRATOR,
	/**
	 * The CDB administrator when the pool is connected to a CDB, else the administrator.
	 */
	TARGET_BASED_ADMINISTRATOR
}
