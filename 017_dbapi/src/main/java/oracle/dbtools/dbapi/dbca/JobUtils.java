package oracle.dbtools.dbapi.dbca;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.environment.OracleBase;
import oracle.dbtools.common.environment.OracleHome;
import oracle.dbtools.dbapi.DBAPIConstants;
import oracle.dbtools.dbapi.DBAPIMessages;
import oracle.dbtools.http.errors.NotFoundException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.errors.ServiceUnavailableException;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Where the dbca jobs of an Oracle home keep their files: one folder per home under the Oracle
 * base ({@code <base>/ords/dbca/<home name>}), holding one folder per job, named by its id, with
 * the job's status ({@code status.json}), its script and dbca's output.
 */
public final class JobUtils {

    private JobUtils() {
    }

    /**
     * The folder holding the job folders of the home.
     */
    public static Path jobDirectoryPath(OracleBase oracleBase, OracleHome oracleHome) {
        // E.g. base /u01/app/oracle and home name db19 give /u01/app/oracle/ords/dbca/db19.
        return oracleBase.path().resolve(JOBS_DIR).resolve(DBCA_DIR).resolve(oracleHome.name());
    }

    /**
     * The folder of a job; with {@code create} it is made (owner only), else it must exist.
     */
    public static Path jobPath(OracleBase oracleBase, OracleHome oracleHome, String jobId, boolean create) throws ServletResponseException {
        Path jobPath = jobDirectoryPath(oracleBase, oracleHome).resolve(jobId);
        if (create) {
            try {
                // The permissions apply only to folders this call creates; an existing job folder
                // keeps its own.
                Files.createDirectories(jobPath, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString(DIRECTORY_PERMISSIONS)));
            } catch (IOException e) {
                throw new ServiceUnavailableException(ServiceUnavailableException.SERVER_ERROR, e);
            }
        } else if (!Files.isDirectory(jobPath)) {
            // A job without a folder is answered as not found rather than as a server error.
            throw new NotFoundException(Reason.reason("request",
                    new TranslatableMessage(DBAPIMessages.class, DBAPIMessages.JobNotFound, "Invalid request parameters")));
        }
        return jobPath;
    }

    /**
     * The job folders under the folder, newest first; an unreadable folder gives none.
     */
    public static List<Path> jobDirectories(Path oracleHomeJobPath, Log log) {
        List<Path> directories = new ArrayList<>();
        try (Stream<Path> entries = Files.list(oracleHomeJobPath)) {
            // Plain files beside the job folders are skipped.
            entries.filter(Files::isDirectory).forEach(directories::add);
        } catch (IOException e) {
            // A missing or unreadable folder is only logged and yields an empty list.
            log.fine(e);
        }
        // Newest first by modification time; a folder whose time can't be read counts as oldest.
        directories.sort(Comparator.comparing(JobUtils::lastModified).reversed());
        return directories;
    }

    /**
     * Deletes the job folder with everything in it.
     */
    public static void deleteJobDirectory(Path jobPath, Log log) throws IOException {
        List<Path> paths = new ArrayList<>();
        try (Stream<Path> walk = Files.walk(jobPath)) {
            walk.forEach(paths::add);
        }
        // Reverse order puts every path before its parent ("a/b" sorts after "a"), so each folder
        // is empty when it is deleted.
        paths.sort(Comparator.reverseOrder());
        for (Path path : paths) {
            // A failure stops the loop and leaves the remaining paths in place.
            Files.delete(path);
        }
        log.fine("JobUtils deleted job directory " + jobPath);
    }

    public static JobStatus getJobStatus(Path jobPath, ObjectMapper jsonMapper) throws ServiceUnavailableException {
        try {
            return jsonMapper.readValue(jobPath.resolve(STATUS_FILE).toFile(), JobStatus.class);
        } catch (IOException e) {
            throw new ServiceUnavailableException(ServiceUnavailableException.SERVER_ERROR, e);
        }
    }

    /**
     * Writes the status, readable by the owner and group only.
     */
    public static void saveJobStatus(JobStatus jobStatus, Path jobPath, ObjectMapper jsonMapper) throws ServiceUnavailableException {
        Path statusFile = jobPath.resolve(STATUS_FILE);
        try {
            // Created with its restricted permissions before any content is written; an existing
            // file keeps the permissions it has.
            if (!Files.exists(statusFile)) {
                Files.createFile(statusFile, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString(DBAPIConstants.DEFAULT_FILE_PERMISSIONS)));
            }
            // newOutputStream truncates, so a shorter status leaves no trailing bytes of the old
            // one.
            try (OutputStream out = Files.newOutputStream(statusFile)) {
                jsonMapper.writeValue(out, jobStatus);
            }
        } catch (IOException e) {
            throw new ServiceUnavailableException(ServiceUnavailableException.SERVER_ERROR, e);
        }
    }

    private static FileTime lastModified(Path path) {
        try {
            return Files.getLastModifiedTime(path);
        } catch (IOException e) {
            // Epoch time makes a folder with an unreadable time sort last.
            return FileTime.fromMillis(0);
        }
    }

    private static final String DBCA_DIR = "dbca";
    private static final String DIRECTORY_PERMISSIONS = "rwxr-x---";
    private static final String JOBS_DIR = "ords";
    private static final String STATUS_FILE = "status.json";
}
