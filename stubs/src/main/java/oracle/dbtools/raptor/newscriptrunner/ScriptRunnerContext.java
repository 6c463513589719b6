/* Stand-in for the maker's SQL tools script context: the settings and results of one script run. */
package oracle.dbtools.raptor.newscriptrunner;

import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class ScriptRunnerContext {

    private static Charset outputEncoding = StandardCharsets.UTF_8;

    private final Map<String, Object> properties = new HashMap<>();

    private Map<String, String> map = new HashMap<>();

    private OutputStream out;

    private int sqlError;

    private boolean verify = true;

    private boolean substitutionOn = true;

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

    public void setOutputStreamWrapper(OutputStream out) {
        this.out = out;
    }

    OutputStream getOutputStream() {
        return out;
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public void putProperty(String name, Object value) {
        properties.put(name, value);
    }
}
