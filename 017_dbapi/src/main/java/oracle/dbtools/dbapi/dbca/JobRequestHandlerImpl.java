/*
 * Submits DBCA create and delete jobs by preparing a job directory, writing a shell script that
 * wraps the dbca call, and starting that script as a separate process. A public submit method
 * first runs jobSetup, which does the lock-file check, picks a random job id and gets the job
 * directory. The private overload then sets the operation, validates the request, saves a
 * JobStatus file and calls submitCommand. submitCommand builds the script and its ProcessBuilder,
 * starts the process, marks the job RUNNING and writes the passwords to the process's standard
 * input. After a successful submission, job directories beyond MAX_JOB_DIRECTORIES are purged.
 */
package oracle.dbtools.dbapi.dbca;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.environment.OracleBase;
import oracle.dbtools.common.environment.OracleHome;
import oracle.dbtools.common.util.Identifiers;
import oracle.dbtools.dbapi.DBAPIMessages;
import oracle.dbtools.http.errors.ForbiddenException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.errors.ServiceUnavailableException;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

@Provides
public class JobRequestHandlerImpl implements JobRequestHandler {


    @Inject
    protected JobRequestHandlerImpl(Log log, OracleBase oracleBase, JobRequestValidator validator, ObjectMapper jsonMapper) {
        this.log = log;
        this.oracleBase = oracleBase;
        this.jsonMapper = jsonMapper;
        this.validator = validator;
    }

    @Override
    public String submitCreateDatabaseJob(OracleHome oracleHome, JobRequest jobRequest) throws ServletResponseException {
        Path jobPath = jobSetup(oracleHome, jobRequest);
        submitCreateDatabaseJob(oracleHome, jobPath, jobRequest);
        return jobRequest.getJobId();
    }

    @Override
    public String submitDeleteDatabaseJob(OracleHome oracleHome, JobRequest jobRequest) throws ServletResponseException {
        Path jobPath = jobSetup(oracleHome, jobRequest);
        submitDeleteDatabaseJob(oracleHome, jobPath, jobRequest);
        return jobRequest.getJobId();
    }

    /**
     * Rejects a new job with ServiceUnavailableException while the lock file exists in the
     * directory that JobUtils.jobDirectoryPath gives for this home.
     */
    protected void checkDBCARunning(OracleHome oracleHome) throws ServletResponseException {
        Path dbcaLockFile = JobUtils.jobDirectoryPath(oracleBase, oracleHome).resolve(DBCA_LOCK_FILE);
        if (Files.exists(dbcaLockFile)) {
            throw new ServiceUnavailableException(Reason.reason("request", new TranslatableMessage(DBAPIMessages.class, "DBCAlreadyRunning", "Invalid request parameters")));
        }
    }

    /**
     * Builds the ProcessBuilder for the script, merging stdout and stderr into dbca.out in the job
     * directory. A failure to set permissions or to create the file is only logged; if the chmod
     * fails, start() in submitCommand may throw, and the job is then marked FAILURE.
     */
    protected ProcessBuilder processBuilder(List<String> dbcaCommandLine, Path jobPath) {
        Set<PosixFilePermission> ownerExecutable = PosixFilePermissions.fromString(EXECUTABLE_FILE_PERMISSIONS);
        try {
            // The command path is absolute, so resolve returns it unchanged. rwxr----- lets only
            // the owner execute the script.
            Files.setPosixFilePermissions(jobPath.resolve(dbcaCommandLine.get(0)), ownerExecutable);
        } catch (IOException e) {
            log.fine(e);
        }
        ProcessBuilder dbcaProcessBuilder = new ProcessBuilder(dbcaCommandLine);
        dbcaProcessBuilder.redirectErrorStream(true);
        Path dbcaOutput = jobPath.resolve("dbca.out");
        try {
            Set<PosixFilePermission> defaultFilePermissions = PosixFilePermissions.fromString("rw-r-----");
            // Creating the file up front gives the output rw-r----- permissions. Files.createFile
            // throws if dbca.out already exists; that is logged, and the existing file remains the
            // redirect target.
            Files.createFile(dbcaOutput, PosixFilePermissions.asFileAttribute(defaultFilePermissions));
        } catch(IOException dbcaOutputException) {
            log.severe(dbcaOutputException);
        }
        dbcaProcessBuilder.redirectOutput(dbcaOutput.toFile());
        dbcaProcessBuilder.redirectErrorStream(true);
        return dbcaProcessBuilder;
    }

    /**
     * Writes each entry of passwordArguments, in list order, as its own line on the process's
     * standard input. Only a masked placeholder is logged, never the value.
     */
    protected void submitPasswordArguments(JobRequest jobRequest, Process process)  throws IOException {
        // Closing the writer at the end of the block also closes the process's standard input, so
        // the reader sees end of input after the last password.
        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()))) {
            for (String passParam : jobRequest.passwordArguments()) {
                log.fine("JobRequestHandlerImpl submitPasswordArguments dbca password argument ********");
                writer.write(passParam);
                writer.newLine(); // Each password is entered on a new line.
                writer.flush();
            }
        }
    }

    // Characters that keep a special meaning inside double quotes in sh
    private static final char[] SHELL_SPECIAL_COMMAND_CHARS = { '$', '\\', '`', '"'};
    private static final String TOUCH = "touch";

    /**
     * Writes runDBCA.sh into the job directory and returns a one-element command list holding its
     * path. For home /u01/home and arguments [-silent, -createDatabase] the script lines are:
     * #!/bin/sh, touch <lock>, /u01/home/bin/dbca "-silent" "-createDatabase", touch
     * <job>/dbca.fin, rm <lock>. Since sh does not stop on a failing command by default, dbca.fin
     * is created and the lock removed whether or not dbca succeeds.
     */
    private List<String> createShellScript(Path jobPath, JobRequest jobRequest, Path dbcaLockFile, Path oracleHomeDbca) throws ServletResponseException {
        Path shellScriptPath= jobPath.resolve(DBCA_SHELL_SCRIPT);
        try (BufferedWriter bw = Files.newBufferedWriter(shellScriptPath); PrintWriter scriptWriter=new PrintWriter(bw);) {
            scriptWriter.println(SHEBANG);  // script language command, should be first line in the script
            // The lock is created when the script starts running, not when the job is submitted.
            scriptWriter.println(TOUCH + " " + dbcaLockFile.toString() ); // touch the database lock file
            scriptWriter.print(oracleHomeDbca.toString());
            for (String arg : jobRequest.dbcaCommandLineArguments()) {
                scriptWriter.print(" ");
                scriptWriter.print(escapeArgument(arg));
            }
            scriptWriter.println();
            // dbca.fin marks that the dbca line has returned, whatever its exit status.
            scriptWriter.println(TOUCH + " " + jobPath.resolve("dbca.fin").toString());
            scriptWriter.println(REMOVE_CMD  + " " + dbcaLockFile.toString() );
        }  catch (IOException e) {
            // A write failure becomes a server error before any process is started.
            throw new ServiceUnavailableException( ServiceUnavailableException.SERVER_ERROR, e);
        }
        List<String> commands = new ArrayList<>();
        commands.add(shellScriptPath.toString());
        return commands;
    }

    // Wraps the argument in double quotes, escaping the characters the shell would still interpret
    private String escapeArgument(String arg) {
        char escapeCharacter = '\\';
        StringBuilder escapedArgs = new StringBuilder();
        // Example: a$b"c becomes "a\$b\"c". Spaces, single quotes and other characters pass
        // unchanged, because inside double quotes sh treats them literally.
        for(char argChar : arg.toCharArray()) {
            for(char commandChar : SHELL_SPECIAL_COMMAND_CHARS) {
                if(argChar == commandChar) {
                    escapedArgs.append(escapeCharacter);
                    break;
                }
            }
            escapedArgs.append(argChar);
        }
        return "\"" + escapedArgs + "\"";
    }

    /**
     * Checks the lock, draws a random job id and gets its directory from JobUtils.jobPath. It then
     * stores the Oracle home and the id on the request, where validation, the status file and the
     * returned id read them.
     */
    private Path jobSetup(OracleHome oracleHome, JobRequest jobRequest) throws ServletResponseException {
        checkDBCARunning(oracleHome);
        String jobId = Identifiers.randomIdentifier();
        Path jobPath = JobUtils.jobPath(oracleBase, oracleHome, jobId, true);
        jobRequest.setOracleHome(oracleHome);
        jobRequest.setJobId(jobId);
        return jobPath;
    }

    /**
     * Deletes every entry past the first MAX_JOB_DIRECTORIES, in the order JobUtils.jobDirectories
     * returns them. With 12 directories, indexes 10 and 11 are deleted. A failed delete is logged
     * and the loop continues.
     */
    private void purgeJobDirectories(Path oracleHomeJobPath) {
        List<Path> jobDirectories = JobUtils.jobDirectories(oracleHomeJobPath, log);
        if (jobDirectories.size() > MAX_JOB_DIRECTORIES) {
            log.fine("JobServlet purgeJobDirectories - Oracle Home job directory path " + oracleHomeJobPath + " has more than the max number of directories: " + jobDirectories.size());
            for (int index = MAX_JOB_DIRECTORIES; index < jobDirectories.size(); index++) {
                try {
                    JobUtils.deleteJobDirectory(jobDirectories.get(index), log);
                } catch (IOException e) {
                    log.fine("JobServlet purgeJobDirectories IOException " + e.getMessage());
                }
            }
        }
    }

    /**
     * Requires the home's bin directory and dbca to be present, writes the script, starts it,
     * records RUNNING, then streams the passwords. The status file must already exist, because
     * this method reads it back rather than creating it.
     */
    private void submitCommand(Path jobPath, JobRequest jobRequest) throws ServletResponseException {
        Path oracleHomeBinDir = jobRequest.getOracleHome().path().resolve(BIN_DIR);
        if(!Files.exists(oracleHomeBinDir) && !Files.isDirectory(oracleHomeBinDir)) {
            throw new ForbiddenException(Reason.reason("request", new TranslatableMessage(DBAPIMessages.class, "NoDBCAExecutable", "Invalid request parameters")));
        }
        Path oracleHomeDbca = oracleHomeBinDir.resolve(DBCA_CMD);
        if(!Files.exists(oracleHomeDbca) && !Files.isExecutable(oracleHomeDbca)) {
            throw new ForbiddenException(Reason.reason("request", new TranslatableMessage(DBAPIMessages.class, "NoDBCAExecutable", "Invalid request parameters")));
        }
        // The lock lives in the parent of the job directory rather than in the job directory
        // itself.
        Path dbcaLockFile = jobPath.getParent().resolve(DBCA_LOCK_FILE);
        List<String> commands = createShellScript(jobPath, jobRequest, dbcaLockFile, oracleHomeDbca);
        ProcessBuilder dbcaProcessBuilder = processBuilder(commands, jobPath);
        log.fine("JobRequestHandlerImpl submitCommand dbca commands " + commands);
        try {
            Process process = dbcaProcessBuilder.start();
            log.fine("JobRequestHandlerImpl submitCommand dbca process started.");
            // RUNNING is saved right after start() and before the passwords are written, so a
            // reader may see RUNNING while dbca still waits on its input.
            JobStatus jobStatus = JobUtils.getJobStatus(jobPath, jsonMapper);
            jobStatus.setStatus(JobStatus.Status.RUNNING);
            JobUtils.saveJobStatus(jobStatus, jobPath,jsonMapper);
            submitPasswordArguments(jobRequest, process);
            log.fine("Does " + dbcaLockFile + " exist? " + Files.exists(dbcaLockFile));
        } catch (IOException e) {
            // An IOException from start() or from writing the passwords reloads the status, sets
            // FAILURE and appends the message to the description, e.g. "Run DBCA to create
            // database <message>". The exception is logged, not rethrown, so the caller still gets
            // the job id.
            JobStatus jobStatus = JobUtils.getJobStatus(jobPath, jsonMapper);
            jobStatus.setStatus(JobStatus.Status.FAILURE);
            jobStatus.setDescription(jobStatus.getDescription() + " " + e.getMessage());
            JobUtils.saveJobStatus(jobStatus, jobPath, jsonMapper);
            log.severe(e);
        }
    }

    /**
     * Validation runs after the job directory exists. The status is saved before the process
     * starts so that submitCommand can read it back.
     */
    private void submitCreateDatabaseJob(OracleHome oracleHome, Path jobPath, JobRequest jobRequest) throws ServletResponseException {
        jobRequest.setOperation(JobRequest.Operation.CREATE);
        validator.validate(jobRequest);
        // finished is null, and status keeps its PENDING default until submitCommand changes it.
        JobStatus outputWrapper = new JobStatus(CREATE_DB_MESSAGE, jobRequest, Instant.now().toString(), null);
        JobUtils.saveJobStatus(outputWrapper, jobPath,jsonMapper);
        submitCommand(jobPath, jobRequest);
        // Purging runs only when every earlier step returns normally; an exception from validation
        // or submitCommand skips it.
        purgeJobDirectories(JobUtils.jobDirectoryPath(oracleBase, oracleHome));
    }

    private void submitDeleteDatabaseJob(OracleHome oracleHome, Path jobPath, JobRequest jobRequest) throws ServletResponseException {
        jobRequest.setOperation(JobRequest.Operation.DELETE);
        validator.validate(jobRequest);
        JobStatus outputWrapper = new JobStatus(DELETE_DB_MESSAGE, jobRequest, Instant.now().toString(), null);
        JobUtils.saveJobStatus(outputWrapper, jobPath, jsonMapper);
        submitCommand(jobPath, jobRequest);
        purgeJobDirectories(JobUtils.jobDirectoryPath(oracleBase, oracleHome));
    }

    private final Log log;
    private final ObjectMapper jsonMapper;
    private final OracleBase oracleBase;
    private final JobRequestValidator validator;
    private static final String BIN_DIR = "bin";
    private static final String CREATE_DB_MESSAGE = "Run DBCA to create database";
    private static final String DBCA_CMD = "dbca";
    private static final String DBCA_LOCK_FILE="dbca.lck";
    private static final String DBCA_SHELL_SCRIPT = "runDBCA.sh";
    private static final String DELETE_DB_MESSAGE = "Running DBCA to Delete database";
    private static final String EXECUTABLE_FILE_PERMISSIONS = "rwxr-----";
    /**
     * Number of job directories per home that purgeJobDirectories keeps.
     */
    private static final int MAX_JOB_DIRECTORIES = 10;
    private static final String REMOVE_CMD= "rm";
    private static final String SHEBANG = "#!/bin/sh";

}
