/* Stand-in for the maker's SQL tools script context: the settings and results of one script run. */
package oracle.dbtools.raptor.newscriptrunner;

import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.raptor.datatypes.DataValue;
import oracle.dbtools.raptor.newscriptrunner.restricted.RunnerRestrictedLevel;
import oracle.dbtools.raptor.query.Bind;

public class ScriptRunnerContext {

    private static Charset outputEncoding = StandardCharsets.UTF_8;

    private final Map<String, Object> properties = new HashMap<>();

    private Map<String, String> map = new HashMap<>();

    private Map<String, Bind> varMap = new HashMap<>();

    private Map<String, List<DataValue>> batchVarMap;

    private OutputStream out;

    private int sqlError;

    private boolean verify = true;

    private boolean substitutionOn = true;

    private boolean jsonOutput;

    private boolean exited;

    private int[] dmlResult;

    public static void setOutputEncoding(String encoding) {
        outputEncoding = Charset.forName(encoding);
    }

    static Charset outputEncoding() {
        return outputEncoding;
    }

    /** What a failed command does: 0 goes on, any other value stops the script. */
    public void setSqlError(int sqlError) {
        this.sqlError = sqlError;
    }

    int getSqlError() {
        return sqlError;
    }

    public void setVerify(boolean verify) {
        this.verify = verify;
    }

    boolean isVerify() {
        return verify;
    }

    /** Whether {@code &name} in commands is replaced by the value of the substitution map. */
    public void setSubstitutionOn(boolean substitutionOn) {
        this.substitutionOn = substitutionOn;
    }

    boolean isSubstitutionOn() {
        return substitutionOn;
    }

    @SuppressWarnings("rawtypes")
    public Map getMap() {
        return map;
    }

    public void setMap(Map<String, String> map) {
        this.map = map;
    }

    /** The bind variables of the script, by upper-case name. */
    public Map<String, Bind> getVarMap() {
        return varMap;
    }

    public void setVarMap(Map<String, Bind> varMap) {
        this.varMap = varMap;
    }

    /** Values of bind variables run as a batch: one list per name, one value per row. */
    public void setBatchVarMap(Map<String, List<DataValue>> batchVarMap) {
        this.batchVarMap = batchVarMap;
    }

    Map<String, List<DataValue>> getBatchVarMap() {
        return batchVarMap;
    }

    /** Whether output goes out as JSON: set before the output stream, which it then wraps. */
    public void setJSONOutput(boolean jsonOutput) {
        this.jsonOutput = jsonOutput;
    }

    public void setOutputStreamWrapper(OutputStream out) {
        this.out = jsonOutput ? new JSONWrapBufferedOutputStream(out) : out;
    }

    public OutputStream getOutputStream() {
        return out;
    }

    /** True once EXIT or QUIT ran. */
    public boolean getExited() {
        return exited;
    }

    void setExited(boolean exited) {
        this.exited = exited;
    }

    /** The rows the last DML command changed, one count per statement or batch row; null if none ran. */
    public int[] getDMLResult() {
        return dmlResult;
    }

    public void setDMLResult(int[] dmlResult) {
        this.dmlResult = dmlResult;
    }

    /** The connection the script runs on; the stand-in's runner is given it directly. */
    public void setCurrentConnection(Connection conn) {
    }

    /** The runner's restriction level; the stand-in runs no command that a level could forbid. */
    public void setRestrictedLevel(RunnerRestrictedLevel.Level level) {
    }

    /** Whether a consumer reads the output while the script runs; the stand-in writes it as it goes. */
    public void consumerRuning(boolean running) {
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public void putProperty(String name, Object value) {
        properties.put(name, value);
    }

    public Map<String, Object> getProperties() {
        return properties;
    }
}
