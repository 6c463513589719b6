package oracle.dbtools.installer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The scripts of one team folder for one installer action, in run order, with where and under
 * which name their log is written.
 */
public class Scripts {

    /** One script: its file name, the arguments it receives, and the message shown after it ran. */
    public static class ScriptInfo {
        private final String name;
        private final String filePath;
        private final List<String> args;
        private final String nlsDescription;

        public ScriptInfo(String name, String filePath, List<String> args, String nlsDescription) {
            this.name = name;
            this.filePath = filePath;
            // Copied, so later changes to the caller's list do not show here.
            this.args = new ArrayList<>(args);
            this.nlsDescription = nlsDescription;
        }

        public String getName() {
            return name;
        }

        /** The folder of the script when it is not the team folder, else null. */
        public String getFilePath() {
            return filePath;
        }

        public List<String> getArgs() {
            return args;
        }

        public String getNLSDescription() {
            return nlsDescription;
        }
    }

    private final String folder;
    private final List<ScriptInfo> scripts;
    /**
     * Empty until set. After setLogPath it always ends with the file separator.
     */
    private String logPath = "";
    private String scriptType;

    public Scripts(String folder, List<ScriptInfo> scripts) {
        this.folder = folder;
        // The list is not copied, so later changes by the caller show here.
        this.scripts = scripts;
    }

    /** The team folder the scripts are read from, ending with "/". */
    public String getFolder() {
        return folder;
    }

    public List<ScriptInfo> getScripts() {
        return scripts;
    }

    public String getLogPath() {
        return logPath;
    }

    /** The log folder; a file separator is added where it lacks one. */
    public void setLogPath(String logPath) {
        // With "/" as the separator, "/tmp/logs" becomes "/tmp/logs/".
        this.logPath = logPath.endsWith(File.separator) ? logPath : logPath + File.separator;
    }

    /** The name parts of the log file, joined with "_", for example install_core. */
    public void setLogName(String... parts) {
        // No parts gives an empty string. The type stays null until this is called.
        scriptType = String.join("_", parts);
    }

    public String getScriptType() {
        return scriptType;
    }
}
