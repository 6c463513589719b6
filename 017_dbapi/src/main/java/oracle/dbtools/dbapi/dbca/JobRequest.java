/*
 * Binds a dbca job request from snake_case JSON, leaving null fields out when written, and turns
 * it into dbca's argument list and the list of passwords to feed it. Both builders branch the same
 * way on operation: DELETE, or creation for any other value including null. Only creation reads
 * the template, response file and container fields. The Oracle home is never bound from JSON and
 * must be set through setOracleHome; the job id and operation can also be set after binding.
 */
package oracle.dbtools.dbapi.dbca;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.common.environment.OracleHome;
import oracle.dbtools.common.util.NullOrEmpty;

/**
 * A request to create or delete a database with dbca, read from the request body. The passwords
 * are read but never written back out (the saved job status holds the request); they reach dbca on
 * its standard input, in the order {@link #passwordArguments()} gives.
 */
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class JobRequest {

    /**
     * Only DELETE is tested for, so CREATE and a missing operation both take the creation path in
     * dbcaCommandLineArguments and passwordArguments.
     */
    public static enum Operation {
        CREATE, DELETE
    }

    /**
     * The container database part of a create request.
     */
    @JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class ContainerConfiguration {
        @JsonProperty("number_of_pdbs")
        private Integer numberOfPDBs;
        @JsonProperty("pdb_name")
        private String pdbName;
        /**
         * Write-only: accepted when the request is read, and left out whenever the object is
         * serialized.
         */
        @JsonProperty(value = "pdb_admin_password", access = JsonProperty.Access.WRITE_ONLY)
        private String pdbAdministratorPassword;

        public Integer getNumberOfPDBs() {
            return numberOfPDBs;
        }

        public String getPdbName() {
            return pdbName;
        }

        /**
         * The annotation is repeated on the getter because the getter's name alone would give a
         * separate, readable property under another name, which serialization would then write
         * out.
         */
        @JsonProperty(value = "pdb_admin_password", access = JsonProperty.Access.WRITE_ONLY)
        public String getPDBAdministratorPassword() {
            return pdbAdministratorPassword;
        }
    }

    /**
     * The arguments of the dbca command line, in silent mode; passwords are never among them.
     */
    public List<String> dbcaCommandLineArguments() {
        final List<String> arguments = new ArrayList<>();
        arguments.add("-silent");
        // A deletion needs only the database to remove and the SYSDBA user; e.g. gdb orcl and user
        // sys give [-silent, -deleteDatabase, -sourceDB, orcl, -sysDBAUserName, sys], and that
        // user's password goes through passwordArguments.
        if (Operation.DELETE.equals(operation)) {
            arguments.add("-deleteDatabase");
            arguments.add("-sourceDB");
            arguments.add(globalDatabaseName);
            arguments.add("-sysDBAUserName");
            arguments.add(username);
            return arguments;
        }
        arguments.add("-createDatabase");
        if (!NullOrEmpty.nullOrEmpty(responseFile)) {
            arguments.add("-responseFile");
            arguments.add(responseFile);
            return arguments;
        }
        arguments.add("-templateName");
        arguments.add(templateName);
        arguments.add("-gdbName");
        arguments.add(globalDatabaseName);
        // Container options are added only when a container configuration was sent; e.g. two PDBs
        // named pdb add -createAsContainerDatabase true -numberOfPDBs 2 -pdbName pdb after the
        // -gdbName pair.
        if (containerConfiguration != null) {
            arguments.add("-createAsContainerDatabase");
            arguments.add("true");
            arguments.add("-numberOfPDBs");
            arguments.add(String.valueOf(containerConfiguration.numberOfPDBs));
            arguments.add("-pdbName");
            arguments.add(containerConfiguration.pdbName);
        }
        return arguments;
    }

    /**
     * The passwords dbca asks for, in the order it asks: for a deletion the SYSDBA user's; for a
     * creation the SYS, SYSTEM and (for a container database) the PDB administrator's.
     */
    public List<String> passwordArguments() {
        final List<String> passwords = new ArrayList<>();
        // A deletion passes exactly one entry, the password of the user named by username.
        if (Operation.DELETE.equals(operation)) {
            passwords.add(password);
            return passwords;
        }
        // Missing or empty passwords are skipped, so the list can be shorter than three; e.g. a
        // request with only a SYS password gives a one-element list.
        if (!NullOrEmpty.nullOrEmpty(sysUserPassword)) {
            passwords.add(sysUserPassword);
        }
        if (!NullOrEmpty.nullOrEmpty(systemUserPassword)) {
            passwords.add(systemUserPassword);
        }
        // The PDB administrator password is considered only for a container database, and always
        // comes after SYS and SYSTEM.
        if (containerConfiguration != null && !NullOrEmpty.nullOrEmpty(containerConfiguration.pdbAdministratorPassword)) {
            passwords.add(containerConfiguration.pdbAdministratorPassword);
        }
        return passwords;
    }

    public ContainerConfiguration getContainerConfiguration() {
        return containerConfiguration;
    }

    public String getGlobalDatabaseName() {
        return globalDatabaseName;
    }

    public String getJobId() {
        return jobId;
    }

    public Operation getOperation() {
        return operation;
    }

    /**
     * Kept out of JSON both ways; it is supplied through setOracleHome instead.
     */
    @JsonIgnore
    public OracleHome getOracleHome() {
        return oracleHome;
    }

    public String getPassword() {
        return password;
    }

    public String getResponseFile() {
        return responseFile;
    }

    public String getSysUserPassword() {
        return sysUserPassword;
    }

    public String getSystemUserPassword() {
        return systemUserPassword;
    }

    public String getTemplateName() {
        return templateName;
    }

    public String getUsername() {
        return username;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public void setOperation(Operation operation) {
        this.operation = operation;
    }

    @JsonIgnore
    public void setOracleHome(OracleHome oracleHome) {
        this.oracleHome = oracleHome;
    }

    /**
     * Null means a non-container database: no container arguments and no PDB administrator
     * password.
     */
    @JsonProperty("container_configuration")
    private ContainerConfiguration containerConfiguration;
    @JsonProperty("global_database_name")
    private String globalDatabaseName;
    @JsonProperty("job_id")
    private String jobId;
    @JsonProperty("operation")
    private Operation operation;
    @JsonIgnore
    private OracleHome oracleHome;
    /**
     * Read only for a deletion, as the password of username.
     */
    @JsonProperty(value = "password", access = JsonProperty.Access.WRITE_ONLY)
    private String password;
    /**
     * When non-empty, a creation uses it instead of the template name, global database name and
     * container configuration.
     */
    @JsonProperty("response_file")
    private String responseFile;
    @JsonProperty(value = "sys_user_password", access = JsonProperty.Access.WRITE_ONLY)
    private String sysUserPassword;
    @JsonProperty(value = "system_user_password", access = JsonProperty.Access.WRITE_ONLY)
    private String systemUserPassword;
    @JsonProperty("template_name")
    private String templateName;
    @JsonProperty("username")
    private String username;
}
