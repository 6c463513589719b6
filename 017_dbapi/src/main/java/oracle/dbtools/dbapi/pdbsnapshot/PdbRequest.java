/*
 * Holds a request to clone a pluggable database from a snapshot and turns it into a PL/SQL EXECUTE
 * IMMEDIATE statement whose values come from bind variables. Values reach the request through the
 * nested Builder: from Jackson deserialization, from buildPdbCreationEntity reading a map of char
 * arrays, or from modify() copying an existing request. Each String setter runs a
 * ParameterValidateHelper check and throws BadRequestException on bad input, and build() copies
 * the builder fields into final fields. getCreateFromSnapshotQuery then applies cross-field rules,
 * such as requiring exactly one snapshot selector, and the caller must bind every :g__ placeholder
 * it emits.
 */
package oracle.dbtools.dbapi.pdbsnapshot;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.Map;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.dbapi.DBAPIMessages;
import oracle.dbtools.dbapi.dba.pdb.utils.CharUtils;
import oracle.dbtools.dbapi.dba.pdb.utils.ParameterValidateHelper;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;

/**
 * This class encapsulates the API request for creating snapshot cloning pdb
 * 
 * This class is immutable
 */
@JsonDeserialize(builder = PdbRequest.Builder.class)
public class PdbRequest {
    // All fields are final so they must be passed into the constructor
    // Not providing setters ensures the object cannot be changed
    private final String pdbName;
    /**
     * Optional fields hold null when absent, and the Boolean flags are tri-state: the query acts
     * on a flag only when it is non-null and true.
     */
    private final String sourcePdbName;
    private final String snapshotName;
    private final String snapshotMode;
    private final Boolean unlimitedStorage;
    private final Boolean reuseTempFile;
    private final String totalSize;
    private final String tempSize;
    private final String createFileDest;
    private final String snapshotScn;
    private final String snapshotTimestamp;
    private final String filenameConversion;
    private final Boolean snapshotCopy;

    // Variables for request parsing and exception handling
    /** Class constants representing the JSON field names */
    public static final String NEW_PDB_NAME = "clonePDBName";
    /**
     * These keys serve twice: buildPdbCreationEntity looks values up in the property map by them,
     * and setters pass them as the label of an InvalidParameter error, so the message names the
     * offending field.
     */
    public static final String SOURCE_PDB_NAME = "pdb_name";
    public static final String SNAPSHOT_NAME = "snapshotName";
    public static final String SNAPSHOT_SCN = "snapshotScn";
    public static final String SNAPSHOT_TIMESTAMP = "snapshotTimestamp";
    public static final String SNAPSHOT_MODE = "snapshotMode";
    public static final String CREATE_FILE_DEST = "sparseClonePath";
    public static final String UNLIMITED_STORAGE = "unlimitedStorage";
    public static final String REUSE_TEMP_FILE = "reuseTempFile";
    public static final String TOTAL_SIZE = "totalSize";
    public static final String TEMP_SIZE = "tempSize";
    public static final String FILENAME_CONVERSION = "fileNameConversion";
    public static final String SNAPSHOT_COPY = "snapshotCopy";

    /**
     * Constructor for PdbRequest takes a Builder object and creates a PdbRequest
     * object, i.e. POJO
     * 
     * @param builder contains the request values
     */
    public PdbRequest(Builder builder) {
        // Reads the builder's package-private fields directly with no validation here, so values
        // are only as checked as the setters that filled the builder; a builder that was never
        // given a name yields a null pdbName.
        this.pdbName = builder.pdbName;
        this.sourcePdbName = builder.sourcePdbName;
        this.snapshotName = builder.snapshotName;
        this.snapshotScn = builder.snapshotScn;
        this.snapshotTimestamp = builder.snapshotTimestamp;
        this.snapshotMode = builder.snapshotMode;
        this.unlimitedStorage = builder.unlimitedStorage;
        this.reuseTempFile = builder.reuseTempFile;
        this.totalSize = builder.totalSize;
        this.tempSize = builder.tempSize;
        this.createFileDest = builder.createFileDest;
        this.filenameConversion = builder.filenameConversion;
        this.snapshotCopy = builder.snapshotCopy;
    }

    /**
     * Returns a new Builder for modifying the object contents
     * 
     * @return
     */
    public Builder modify() throws BadRequestException {
        // The copy goes back through the setters, so String values are validated again, and a
        // request with a null pdbName makes this throw PDBNameRequired because setPdbName rejects
        // null.
        return new Builder(this);
    }

    /**
     * Getters for all fields in this class
     */
    public String getPdbName() {
        return pdbName;
    }

    public String getSourcePdbName() {
        return sourcePdbName;
    }

    public Boolean getUnlimitedStorage() {
        return unlimitedStorage;
    }

    public Boolean getReuseTempFile() {
        return reuseTempFile;
    }

    public String getTotalSize() {
        return totalSize;
    }

    public String getTempSize() {
        return tempSize;
    }
    
    public String getFilenameConversion() {
        return filenameConversion;
    }
    
    public String getSnapshotName() {
        return snapshotName;
    }
    
    public String getSnapshotMode() {
        return snapshotMode;
    }
    
    public String getSnapshotScn() {
        return snapshotScn;
    }
    
    public String getSnapshotTimestamp() {
        return snapshotTimestamp;
    }
    
    /**
     * Holds the value read from the sparseClonePath key.
     */
    public String getCreateFileDestination() {
        return createFileDest;
    }

    /**
     * The following function get guery for create statment. returns an
     * EXECUTE IMMEDIATE statement
     * 
     * @return
     */
    public StringBuilder getCreateFromSnapshotQuery() throws BadRequestException {
        // The statement is a PL/SQL string literal built in pieces, and each value is spliced in
        // as ' || :bind || ', which closes the literal, concatenates a bind variable and reopens
        // the literal. For name A, source B and snapshot S, the executed text becomes CREATE
        // PLUGGABLE DATABASE "A" FROM "B" USING SNAPSHOT S, with both names kept in double quotes.
        StringBuilder createPDBBlock = new StringBuilder();

        createPDBBlock.append("EXECUTE IMMEDIATE 'CREATE PLUGGABLE DATABASE \"' || ");
        createPDBBlock.append(":g__pdbName");
        createPDBBlock.append(" || '\" FROM \"' || ");
        createPDBBlock.append(":g__sourcePDB");
        createPDBBlock.append(" || '\"");
        // The break lands inside the reopened literal, so the newline and tab become whitespace in
        // the dynamic SQL rather than PL/SQL syntax.
        addSqlBreak(createPDBBlock);

        // A snapshot copy request is refused outright, before any snapshot clause is checked.
        if (snapshotCopy != null && snapshotCopy) {
            throw new BadRequestException(Reason.reason("request",
                    new TranslatableMessage(DBAPIMessages.class, "SnapshotInfoInvalid",
                            "Invalid request parameters")));
        } else {
            createPDBBlock.append("USING SNAPSHOT ");
            // check if snapshot info is valid or not
            int snapshotInfoCount = 0;
            // Clauses are appended before the count is checked; if the check throws, the partly
            // built statement is simply discarded.
            if (snapshotName != null) {
                createPDBBlock.append("' || ");
                createPDBBlock.append(":g__snapshotName");
                createPDBBlock.append(" || ' ");
                snapshotInfoCount++;
            }
            if (snapshotScn != null) {
                createPDBBlock.append("AT SCN ");
                createPDBBlock.append("' || ");
                createPDBBlock.append(":g__snapshotSCN");
                createPDBBlock.append(" || ' ");
                snapshotInfoCount++;
            }
            if (snapshotTimestamp != null) {
                createPDBBlock.append("AT TIME ");
                createPDBBlock.append("' || ");
                createPDBBlock.append(":g__snapshotTs");
                createPDBBlock.append(" || ' ");
                snapshotInfoCount++;
            }
            // Exactly one of snapshotName, snapshotScn and snapshotTimestamp must be set; none
            // gives a count of 0 and a name plus an SCN gives 2, and both cases are rejected with
            // SnapshotInfoInvalid.
            if (snapshotInfoCount != 1) {
                throw new BadRequestException(Reason.reason("request",
                        new TranslatableMessage(DBAPIMessages.class, "SnapshotInfoInvalid",
                                "Invalid request parameters")));
            }

            // UNLIMITED takes precedence over sizes, and a MAXSIZE clause is written only when
            // both totalSize and tempSize are present, so supplying just one of them emits no
            // STORAGE clause at all.
            if (unlimitedStorage != null && unlimitedStorage) {
                addSqlBreak(createPDBBlock);
                createPDBBlock.append("STORAGE UNLIMITED ");
            } else if (totalSize != null && tempSize != null) {
                addSqlBreak(createPDBBlock);
                createPDBBlock.append("STORAGE ");
                createPDBBlock.append("( MAXSIZE ' || ");
                createPDBBlock.append(":g__totalSize");
                createPDBBlock.append(" || ' MAX_SHARED_TEMP_SIZE ' || ");
                createPDBBlock.append(":g__tempSize");
                createPDBBlock.append(" || ' ) ");
            }

            if (reuseTempFile != null && reuseTempFile) {
                addSqlBreak(createPDBBlock);
                createPDBBlock.append("TEMPFILE REUSE ");
            }

            // The conversion value has already passed validation as NONE or a parenthesised list
            // of quoted pairs, and it is concatenated into the executed text, so its own single
            // quotes end up in the dynamic statement.
            if (filenameConversion != null) {
                addSqlBreak(createPDBBlock);
                createPDBBlock.append("FILE_NAME_CONVERT=' || ");
                createPDBBlock.append(":g__filenameConversion");
                createPDBBlock.append(" || ' ");
            }

            if (snapshotMode != null) {
                addSqlBreak(createPDBBlock);
                createPDBBlock.append("SNAPSHOT MODE ' || ");
                createPDBBlock.append(":g__snapshotMode");
                createPDBBlock.append(" || ' ");
            }

            // Tripled quotes close the literal while leaving an escaped quote behind, so the
            // destination appears in single quotes in the executed text, e.g.
            // CREATE_FILE_DEST='/u01/clones'.
            if (createFileDest != null) {
                addSqlBreak(createPDBBlock);
                createPDBBlock.append("CREATE_FILE_DEST=''' || ");
                createPDBBlock.append(":g__createFileDest");
                createPDBBlock.append(" || ''' ");
            }

            // Every clause above ends with a literal still open, so this must come last to close
            // it and end the EXECUTE IMMEDIATE statement.
            createPDBBlock.append("';");
        }

        return createPDBBlock;
    }

    /**
     * Helper to add a line break and a tab to the statement
     * 
     * @param sb
     */
    private void addSqlBreak(StringBuilder sb) {
        // Adds formatting whitespace only; it is called right after a literal has been reopened.
        sb.append("\n");
        sb.append("\t");
    }

    /**
     * Jackson maps each JSON property to the set-prefixed method of the same name and calls
     * build() at the end, so deserialized values also pass through these setters.
     */
    @JsonPOJOBuilder(withPrefix = "set")
    public static class Builder {

        /**
         * Package-private so the PdbRequest constructor can read them without getters.
         */
        String pdbName;
        String sourcePdbName;
        String snapshotName;
        String snapshotMode;
        String snapshotScn;
        String snapshotTimestamp;
        Boolean unlimitedStorage;
        Boolean reuseTempFile;
        String totalSize;
        String tempSize;
        String createFileDest;
        String filenameConversion;
        Boolean snapshotCopy;

        // blank constructor is required for deserialization
        public Builder() {
        }

        /**
         * This copy constructor is helpful when "modifying" request properties
         * outside of the constructor of the builder. This pattern enables you to add
         * more information to the object.
         * 
         * @param pdbRequest
         */
        protected Builder(PdbRequest pdbRequest) throws BadRequestException {
            // Overload resolution picks the Boolean setters for the three flags, since the source
            // fields are Boolean, so those skip string validation while the String fields are
            // checked again.
            setPdbName(pdbRequest.pdbName).setSourcePdbName(pdbRequest.sourcePdbName)
                    .setSnapshotName(pdbRequest.snapshotName).setSnapshotMode(pdbRequest.snapshotMode)
                    .setSnapshotScn(pdbRequest.snapshotScn).setSnapshotTimestamp(pdbRequest.snapshotTimestamp)
                    .setUnlimitedStorage(pdbRequest.unlimitedStorage).setReuseTempFile(pdbRequest.reuseTempFile)
                    .setTotalSize(pdbRequest.totalSize).setTempSize(pdbRequest.tempSize)
                    .setCreateFileDest(pdbRequest.createFileDest).setFilenameConversion(pdbRequest.filenameConversion)
                    .setSnapshotCopy(pdbRequest.snapshotCopy);
        }

        /**
         * The new PDB name is the only required value, and null throws PDBNameRequired while every
         * other setter treats null as leave unchanged. Names must start with a letter and use only
         * letters, digits and underscore: CLONE_1 passes, while 1CLONE or my-pdb fails.
         */
        public Builder setPdbName(String pdbName) throws BadRequestException {
            if (pdbName != null) {
                ParameterValidateHelper.validateRestrictNames(pdbName, NEW_PDB_NAME);
                this.pdbName = pdbName;
            } else {
                // Cloned PDB is required. Throw error if not provided
                throw new BadRequestException(Reason.reason("request",
                        new TranslatableMessage(DBAPIMessages.class, "PDBNameRequired",
                                "Invalid request parameters")));
            }
            return this;
        }

        public Builder setSourcePdbName(String sourcePdbName) throws BadRequestException {
            if (sourcePdbName != null) {
                ParameterValidateHelper.validateRestrictNames(sourcePdbName, SOURCE_PDB_NAME);
                this.sourcePdbName = sourcePdbName;
            }
            return this;
        }

        public Builder setSnapshotName(String snapshotName) throws BadRequestException {
            if (snapshotName != null) {
                ParameterValidateHelper.validateRestrictNames(snapshotName, SNAPSHOT_NAME);
                this.snapshotName = snapshotName;
            }
            return this;
        }
        
        /**
         * An SCN must be all digits, e.g. 1234567; a sign, a space or a decimal point is rejected.
         */
        public Builder setSnapshotScn(String snapshotScn) throws BadRequestException {
            if (snapshotScn != null) {
                ParameterValidateHelper.validateScn(snapshotScn, SNAPSHOT_SCN);
                this.snapshotScn = snapshotScn;
            }
            return this;
        }
        
        /**
         * Accepts a single-quoted literal or a TO_TIMESTAMP or TO_DATE call whose arguments are
         * all single-quoted literals separated by commas; an unquoted argument or an embedded line
         * break is rejected.
         */
        public Builder setSnapshotTimestamp(String snapshotTimestamp) throws BadRequestException {
            if (snapshotTimestamp != null) {
                ParameterValidateHelper.validateTimestamp(snapshotTimestamp, SNAPSHOT_TIMESTAMP);
                this.snapshotTimestamp = snapshotTimestamp;
            }
            return this;
        }

        /**
         * Accepts NONE, MANUAL, or EVERY n HOURS or MINUTES in any case, e.g. every 30 minutes;
         * the second whitespace token must also fit an int, so a count such as 9999999999 fails
         * the Integer.parseInt check with ModeInvalid.
         */
        public Builder setSnapshotMode(String snapshotMode) throws BadRequestException {
            if (snapshotMode != null) {
                ParameterValidateHelper.validateMode(snapshotMode, SNAPSHOT_MODE);
                this.snapshotMode = snapshotMode;
            }
            return this;
        }

        /**
         * This String overload validates the text and then converts it with Boolean.valueOf, while
         * the Boolean overload below stores its value as given.
         */
        public Builder setUnlimitedStorage(String unlimitedStorage) throws BadRequestException {
            if (unlimitedStorage != null) {
                ParameterValidateHelper.validateBoolean(unlimitedStorage, UNLIMITED_STORAGE);
                this.unlimitedStorage = Boolean.valueOf(unlimitedStorage);
            }
            return this;
        }
        
        public Builder setUnlimitedStorage(Boolean unlimitedStorage) {
            if (unlimitedStorage != null) {
                this.unlimitedStorage = unlimitedStorage;
            }
            return this;
        }

        public Builder setReuseTempFile(String reuseTempFile) throws BadRequestException {
            if (reuseTempFile != null) {
                ParameterValidateHelper.validateBoolean(reuseTempFile, REUSE_TEMP_FILE);
                this.reuseTempFile = Boolean.valueOf(reuseTempFile);
            }
            return this;
        }

        public Builder setReuseTempFile(Boolean reuseTempFile) {
            if (reuseTempFile != null) {
                this.reuseTempFile = reuseTempFile;
            }
            return this;
        }

        /**
         * Sizes are UNLIMITED or digits with an optional K, M, G or T suffix, e.g. 10G or 500M;
         * the pattern is case-sensitive, so 10g, unlimited or 1.5G are rejected.
         */
        public Builder setTotalSize(String totalSize) throws BadRequestException {
            if (totalSize != null) {
                ParameterValidateHelper.validateStorage(totalSize, TOTAL_SIZE);
                this.totalSize = totalSize;
            }
            return this;
        }

        public Builder setTempSize(String tempSize) throws BadRequestException {
            if (tempSize != null) {
                ParameterValidateHelper.validateStorage(tempSize, TEMP_SIZE);
                this.tempSize = tempSize;
            }
            return this;
        }

        /**
         * The path may not contain quotes or line breaks and, unless it is exactly ".", it must
         * also pass FilePathSyntax.isValid.
         */
        public Builder setCreateFileDest(String createFileDest) throws BadRequestException {
            if (createFileDest != null) {
                ParameterValidateHelper.validateFilePath(createFileDest, CREATE_FILE_DEST);
                this.createFileDest = createFileDest;
            }
            return this;
        }
        
        /**
         * Valid values are NONE or a parenthesised, comma-separated list of quoted pairs such as
         * ('/a/','/b/'), with no dollar sign, single quote or line break inside the quotes.
         */
        public Builder setFilenameConversion(String filenameConversion) throws BadRequestException {
        	if (filenameConversion != null) {
            	ParameterValidateHelper.validateFileNameConversion(filenameConversion, FILENAME_CONVERSION);
                this.filenameConversion = filenameConversion;
        	}
            return this;
        }
        
        /**
         * A true value passes validation here, but it later makes getCreateFromSnapshotQuery
         * reject the whole request.
         */
        public Builder setSnapshotCopy(String snapshotCopy) throws BadRequestException {
            if (snapshotCopy != null) {
                ParameterValidateHelper.validateBoolean(snapshotCopy, SNAPSHOT_COPY);
                this.snapshotCopy = Boolean.valueOf(snapshotCopy);
            }
            return this;
        }

        public Builder setSnapshotCopy(Boolean snapshotCopy) {
            if (snapshotCopy != null) {
                this.snapshotCopy = snapshotCopy;
            }
            return this;
        }
        
        /**
         * This function gets all possible input properties and validate them
         * 
         * @param plainProperties property map in char array
         * @return valid PdbRequest
         * 
         */
        public PdbRequest buildPdbCreationEntity(Map<String, char[]> plainProperties) throws BadRequestException {
        	// replace property keys with meaningful variable names 
        	// Extract Fields
            String sourcePdbName = CharUtils.chrAtoString(plainProperties.get(SOURCE_PDB_NAME));
            // Keys must match the public constants exactly, and a key spelled any other way is
            // never read.
            String newPdbName = CharUtils.chrAtoString(plainProperties.get(NEW_PDB_NAME));
            String snapshotName = CharUtils.chrAtoString(plainProperties.get(SNAPSHOT_NAME));
            String unlimitedStorage = CharUtils.chrAtoString(plainProperties.get(UNLIMITED_STORAGE));
            String reuseTempFile = CharUtils.chrAtoString(plainProperties.get(REUSE_TEMP_FILE));
            String totalSize = CharUtils.chrAtoString(plainProperties.get(TOTAL_SIZE));
            String tempSize = CharUtils.chrAtoString(plainProperties.get(TEMP_SIZE));
            String snapshotMode = CharUtils.chrAtoString(plainProperties.get(SNAPSHOT_MODE));
            String snapshotScn = CharUtils.chrAtoString(plainProperties.get(SNAPSHOT_SCN));
            String snapshotTimestamp = CharUtils.chrAtoString(plainProperties.get(SNAPSHOT_TIMESTAMP));
            String createFileDestination = CharUtils.chrAtoString(plainProperties.get(CREATE_FILE_DEST));
            String fileNameConversation = CharUtils.chrAtoString(plainProperties.get(FILENAME_CONVERSION));
            // The result is built on a fresh Builder, so values already set on the builder this
            // method is called on are ignored.
            String snapshotCopy = CharUtils.chrAtoString(plainProperties.get(SNAPSHOT_COPY));
            
            // invoke setters to process the parameter values
            Builder builder = new Builder()
            		.setPdbName(newPdbName)
            		.setSourcePdbName(sourcePdbName)
                    .setUnlimitedStorage(unlimitedStorage)
                    .setReuseTempFile(reuseTempFile)
                    .setTotalSize(totalSize)
                    .setTempSize(tempSize)
                    .setCreateFileDest(createFileDestination)
                    .setSnapshotName(snapshotName)
                    .setSnapshotMode(snapshotMode)
                    .setSnapshotScn(snapshotScn)
                    .setSnapshotTimestamp(snapshotTimestamp)
                    .setFilenameConversion(fileNameConversation)
                    .setSnapshotCopy(snapshotCopy);
            // The setters run in the listed order, so a missing or malformed clone name fails
            // first; build() does no cross-field checks, which are left to
            // getCreateFromSnapshotQuery.
            return builder.build();   

        }

        /**
         * Each call copies the current field values into a new request, so later setter calls on
         * this builder leave requests already built unchanged.
         */
        public PdbRequest build() {
            return new PdbRequest(this);
        }
    }
}
