/*
 * Binds an installer log to one set of scripts and runs them through Runner into the output stream
 * the caller passes in. The builder only captures the two values and does no checks.
 */
package oracle.dbtools.installer;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.sql.Connection;

import oracle.dbtools.common.reflect.ClassLoaderResources;

/**
 * Runs one team's scripts into the output stream of an {@link InstallerLog} through {@link Runner};
 * a failing script's error names the installer log file.
 */
public class InstallerRunner {

    private InstallerRunner(InstallerLog installerLog, Scripts scripts) {
        this.installerLog = installerLog;
        this.scripts = scripts;
    }

    public static Builder builder(InstallerLog installerLog, Scripts scripts) {
        return new Builder(installerLog, scripts);
    }

    public void executeScripts(ClassLoaderResources clResources, Connection conn, BufferedOutputStream bos)
            throws IOException {
        // A null log file means output is going to the console, so Runner receives null instead of
        // a path. Otherwise the absolute path lets a failing script's error name the file.
        String logFileName = installerLog.getLogFile() != null ? installerLog.getLogFile().getAbsolutePath() : null;
        Runner.executeScripts(clResources, conn, scripts, bos, logFileName);
    }

    public static class Builder {
        private final InstallerLog installerLog;
        private final Scripts scripts;

        Builder(InstallerLog installerLog, Scripts scripts) {
            this.installerLog = installerLog;
            this.scripts = scripts;
        }

        public InstallerRunner build() {
            return new InstallerRunner(installerLog, scripts);
        }
    }

    private final InstallerLog installerLog;
    private final Scripts scripts;
}
