/*
 * Describes one SQL request: its statements, conditions, binds, substitution variables, paging,
 * flashback SCN, emulation mode, export and response settings, plus an arbitrary property map.
 * Instances are built through the nested Builder, and modify() returns a builder for deriving a
 * changed request. The string constants are property keys shared with code that reads or writes
 * requests.
 */
package oracle.dbtools.rest.script.model;

import java.util.List;
import java.util.Map;

import oracle.dbtools.plugin.api.pagination.PaginationMetadata;
import oracle.dbtools.rest.script.SQLDependencies;
import oracle.dbtools.rest.script.model.bind.SQLBind;
import oracle.dbtools.rest.script.model.substitution.SQLSubVariable;

public interface SQLRequest {

    public interface Builder {
        SQLRequest build();

        Builder addSQL(String sql);

        Builder addCondition(Condition condition);

        Builder addBind(SQLBind bind);

        Builder setSCN(String scn);

        Builder setLimit(Number limit);

        Builder setOffset(Number offset);

        Builder setRequestType(RequestType parse);

        Builder setSQL(List<String> parse);

        Builder setConditions(List<Condition> parse);

        Builder setProperty(Map<String, Object> parse);

        Builder setBinds(List<SQLBind> parse);

        Builder setEmulateType(EmulateType parse);

        Builder setExportDetails(ExportDetails parse);

        Builder setSubVars(List<SQLSubVariable> parse);
        
        Builder setResponseFormat(ResponseFormat format);
    }

    public static enum RequestType {
        BATCH, INDIVIDUAL
    }

    public static enum EmulateType {
        JDBC, SQLPLUS, STANDARD
    }

    public static final String STATEMENT_TEXT = "statementText";
    public static final String OFFSET = "offset";
    public static final String LIMIT = "limit";
    public static final String BINDS = "binds";
    public static final String ASOF = "$asof";
    public static final String SCN = "$scn";
    public static final String FORMAT_DETAILS = "formatDetails";
    public static final String STATEMENT_NAME = "statementName";

    /**
     * Both sentinels are Long values, so comparing them with equals() against an Integer of the
     * same number gives false.
     */
    public static final Number NOLIMIT = -1L;
    public static final Number NOOFFSET = 0L;

    Builder modify();

    Number getLimit();

    Number getOffset();

    Map<String, Object> getProperties();

    /**
     * SQLProcessAll calls this on every iteration and skips any request for which it returns
     * false.
     */
    boolean isValid();

    String getSCN();

    RequestType getRequestType();

    List<String> getSQLs();

    List<SQLBind> getBinds();
    List<SQLSubVariable> getSubVars();

    /**
     * The overloads of getBinds take either a definition type or a process value from SQLBind.
     */
    List<SQLBind> getBinds(SQLBind.BindDefinitionType bindDefinitionType);

    List<SQLBind> getBinds(SQLBind.BindProcess bindProcess);

    PaginationMetadata getPaginationMetadata();

    SQLDependencies getSQLDeps();

    EmulateType getEmulateType();

    ExportDetails getExportDetails();

    ResponseFormat getResponseFormat();
}
