/*
 * Shared string names for Open Service Broker request fields, parameter keys and routes. The
 * package-private names are JSON keys used in request parameters, covering users, grants, URL
 * mapping, and tenant, PDB and database link settings. CATALOG_URI and INSTANCES_URI are public
 * route paths in which :instance_id is a path parameter.
 */
package oracle.dbtools.dbapi.openservicebroker;

public class OSBConstants {
    static final String PARAMETERS = "parameters";
	static final String USER = "user";
	
	static final String PASSWORD = "password";
	
	static final String GRANTS = "grants";
	
	static final String ROLES = "roles";
	
	static final String URL_MAPPING_TYPE = "url_mapping_type";

	static final String URL_MAPPING_PATTERN = "url_mapping_pattern";

	static final String AUTO_REST_AUTH = "auto_rest_auth";
	
    static final String MAX_PDBS = "max_pdbs";
    
	static final String MAX_SIZE = "max_size";
	
	static final String CPU_COUNT = "cpu_count";
	
	static final String TEMP_FILE_REUSE = "temp_file_reuse";
	
	static final String MAX_SHARED_TEMP_SIZE = "max_shared_temp_size";
	
	static final String ADMIN_NAME = "admin_name";
		
	static final String ADMIN_PASSWORD = "admin_password";
	
	static final String PDB_NAME = "pdb_name";
	
	static final String TENANT_NAME = "tenant_name";
	
	static final String KEYSTORE_PASSWORD = "keystore_password";
	
	static final String FILE_NAME_CONVERT = "file_name_convert";

	static final String SRC_PDB_NAME = "src_pdb_name";
	
	static final String SOURCE_DBLINK_CONNECTION = "source_dblink_connection";

	static final String SOURCE_DBLINK_USER = "source_dblink_user";

	static final String SOURCE_DBLINK_PASSWORD = "source_dblink_password";

    static final String SERVICE_ID = "service_id";

    public static final String CATALOG_URI = "/openservicebroker/v2/catalog";
    public static final String INSTANCES_URI = "/openservicebroker/v2/service_instances/:instance_id";
}
