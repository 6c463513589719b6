/* Stand-in for the maker's data modeler physical model: the database kind the DDL is written for. */
package oracle.dbtools.crest.model.design.storage;

/**
 * The physical model of a design: the database kind its DDL is written for.
 */
public class StorageDesign {

    public static final String DEFAULT_RDBMS = "Oracle Database 19c";

    private final String rdbmsType;

    public StorageDesign(String rdbmsType) {
        this.rdbmsType = rdbmsType == null ? DEFAULT_RDBMS : rdbmsType;
    }

    public String getRDBMSType() {
        return rdbmsType;
    }
}
