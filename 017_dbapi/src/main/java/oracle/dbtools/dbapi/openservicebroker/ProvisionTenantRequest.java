/*
 * JSON model of tenant provisioning parameters: tenant and PDB names, a source PDB with a database
 * link user, password and connection, a size limit kept as text, and a CPU count.
 */
package oracle.dbtools.dbapi.openservicebroker;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ProvisionTenantRequest {
	@JsonProperty("tenant_name")
	protected String tenantName;
	
	@JsonProperty("pdb_name")
	protected String pdbName;

	@JsonProperty("src_pdb_name")
	protected String srcPdbName;
	
	@JsonProperty("source_dblink_user")
	protected String source_dblink_user;
	
	@JsonProperty("source_dblink_password")
	protected String source_dblink_password;
	
	@JsonProperty("source_dblink_connection")
	protected String source_dblink_conn;

	@JsonProperty("max_size")
	protected String maxSize;
	
	@JsonProperty("cpu_count")
	protected Integer cpu_count;

}
