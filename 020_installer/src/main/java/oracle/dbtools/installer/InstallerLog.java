package oracle.dbtools.installer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * The log of one installer process: messages go to the given {@link Log}; the scripts' output goes
 * to a log file in the log folder (named after the process type and the time it started), or to
 * the console when no log folder is given.
 */
public class InstallerLog {

    private InstallerLog(Log log, File logFile) {
        this.log = log;
        this.logFile = logFile;
    }

    public static Builder builder(Log log) {
        return new Builder(log);
    }

    /** @return the log messages go to */
    public Log log() {
        return log;
    }

    /** Logs a message at info level. */
    public void log(String msg) {
        log.info(msg);
    }

    /** @return the log file, or null when the output goes to the console */
    public File getLogFile() {
        return logFile;
    }

    /**
     * The caller owns the stream and must close it; FileOutputStream truncates an existing file.
     */
    public BufferedOutputStream outputToFile(File file) throws IOException {
        return new BufferedOutputStream(new FileOutputStream(file));
    }

    /** The console stream; closing it flushes it and leaves standard output open. */
    public BufferedOutputStream outputToConsole() {
        // close only flushes, so closing this stream never closes standard output for later
        // writers.
        return new BufferedOutputStream(new FilterOutputStream(System.out) {
            @Override
            public void close() throws IOException {
                flush();
            }
        });
    }

    public void logHeader(BufferedOutputStream bos, String processType, String schemaVersion, String dbProduct,
            String dbVersion) throws IOException {
        // The timestamp is taken anew, so it differs from the one in the log file name.
        write(bos, "[*** " + processType + " " + timestamp() + "] schema version: " + schemaVersion + "\n");
        write(bos, "[*** database: " + dbProduct + " " + dbVersion + "]\n");
    }

    public void logDbNameHeader(BufferedOutputStream bos, String conName, String dbVersion) throws IOException {
        write(bos, "[*** container: " + conName + " database version: " + dbVersion + "]\n");
    }

    public void logSubHeader(BufferedOutputStream bos, String conName, String dbVersion, String team)
            throws IOException {
        logDbNameHeader(bos, conName, dbVersion);
        write(bos, "[*** scripts: " + team + "]\n");
    }

    public void writeLog(BufferedOutputStream bos, String msg) throws IOException {
        write(bos, InstallerMessages.format("LOG_INFO_MSG", msg) + "\n");
    }

    private static void write(BufferedOutputStream bos, String text) throws IOException {
        // Always UTF-8, whatever the platform charset.
        bos.write(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String timestamp() {
        // A new format per call because SimpleDateFormat is not thread-safe. SSSSS pads the
        // milliseconds to five digits, so 42 ms is written as 00042.
        return new SimpleDateFormat("yyyy-MM-dd_HHmmss_SSSSS").format(Calendar.getInstance().getTime());
    }

    public static class Builder {
        private final Log log;
        private String logFolder;
        private String processType;

        Builder(Log log) {
            this.log = log;
        }

        public Builder logFolder(String folder) {
            this.logFolder = folder;
            return this;
        }

        public Builder processType(String type) {
            this.processType = type;
            return this;
        }

        /**
         * @throws IOException when the log folder can neither be created nor written
         */
        public InstallerLog build() throws IOException {
            File logFile = null;
            // A null or empty folder leaves the file null, so the output goes to the console.
            if (!NullOrEmpty.nullOrEmpty(logFolder)) {
                File folder = new File(logFolder);
                try {
                    // Succeeds when the folder already exists, and fails when the path names an
                    // existing file.
                    Files.createDirectories(folder.toPath());
                } catch (IOException e) {
                    throw new IOException(InstallerMessages.format("ERRORLOGDIR", folder.getPath()), e);
                }
                // Checked even when the folder already existed, since an existing folder may be
                // read-only.
                if (!folder.canWrite()) {
                    throw new IOException(InstallerMessages.format("ERRORWRITELOGFILE", folder.getPath()));
                }
                // For example ords_install_<timestamp>.log. A null process type gives
                // ords_null_<timestamp>.log.
                logFile = new File(folder, "ords_" + processType + '_' + timestamp() + ".log");
            }
            return new InstallerLog(log, logFile);
        }
    }

    private final Log log;
    private final File logFile;
}
