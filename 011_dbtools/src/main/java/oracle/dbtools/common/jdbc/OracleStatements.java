package oracle.dbtools.common.jdbc;

/**
 * Named Oracle JDBC {@code}SQL{@code} statements for quick reference and ease of maintenance
 * 
 */
public interface OracleStatements {
	
	/**
	 * {@code}SQL{@code} query to probe for an existing ORDS PL/SQL Gateway configuration.
	 */
	String CONFIG_PLSQL_GATEWAY_QUERY = "select plsql_gateway_user from ords_metadata.plsql_gateway_config where runtime_user = sys_context('userenv', 'session_user')";
	
	/**
	 * {@code}SQL{@code} query to collect information on a multi-tenant database (i.e., a container database).
	 */
	String MULTI_TENANT_DESCRIPTOR_QUERY = "select sys_context('userenv', 'con_id') con_id ,sys_context('userenv', 'con_name') con_name" + ", sys_context('userenv', 'session_user') user_name from dual";
	
	/**
	 * {@code}SQL{@code} query to collect information on a non-multi-tenant database.
	 */
	String NON_CONTAINER_DESCRIPTOR_QUERY = "select sys_context('userenv', 'session_user') user_name from dual";
	
	/**
	 * {@code}SQL{@code} to determine whether {@code}PUBLIC{@code} user has access to the metadata schema (e.g., {@code}ords_metadata{@code}).
	 */
	String PUBLIC_USER_ACCESS_QUERY = "select count(1) from ords_metadata.pool_config where rownum = 0";
}
