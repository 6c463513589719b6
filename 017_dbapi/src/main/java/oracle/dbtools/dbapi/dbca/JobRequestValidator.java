/*
 * Checks a JobRequest's fields before a DBCA job runs and throws BadRequestException on the first
 * problem found. validate dispatches on the operation the handler has set; a request with any
 * other operation, or none, passes without checks. A create request without a response file needs
 * a global database name, a template name and SYS and SYSTEM passwords. A delete request needs a
 * global name, a username and a password.
 */
package oracle.dbtools.dbapi.dbca;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.utils.Version;
import oracle.dbtools.db.VersionTracker;
import oracle.dbtools.dbapi.DBAPIMessages;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides
public class JobRequestValidator {

    /**
     * The create path reads the request's Oracle home, so it must be set before this call.
     */
    public void validate(JobRequest jobRequest) throws BadRequestException {
        if (JobRequest.Operation.CREATE.equals(jobRequest.getOperation())) {
            reviewCreateJobRequest(jobRequest);
        } else if (JobRequest.Operation.DELETE.equals(jobRequest.getOperation())) {
            reviewDeleteJobRequest(jobRequest);
        }
    }

    private void reviewCreateJobRequest(JobRequest jobRequest) throws BadRequestException {
        // When a response file is given, none of these fields are required.
        if (NullOrEmpty.nullOrEmpty(jobRequest.getResponseFile())) {
            reviewGlobalDatabaseName(jobRequest);
            reviewTemplateName(jobRequest);
            if (NullOrEmpty.nullOrEmpty(jobRequest.getSysUserPassword())) {
                throw new BadRequestException(Reason.reason("request", new TranslatableMessage(DBAPIMessages.class, "DBCASysDBAPasswordRequired", "Invalid request parameters")));
            }
            if (NullOrEmpty.nullOrEmpty(jobRequest.getSystemUserPassword())) {
                throw new BadRequestException(Reason.reason("request", new TranslatableMessage(DBAPIMessages.class, "DBCASystemPasswordRequired", "Invalid request parameters")));
            }
        }
        // The container checks also apply only without a response file: at least one PDB, a PDB
        // administrator password and a PDB name. Each failure throws a BadRequestException that
        // carries no reason.
        if(jobRequest.getContainerConfiguration() != null && NullOrEmpty.nullOrEmpty(jobRequest.getResponseFile())) {
            if(jobRequest.getContainerConfiguration().getNumberOfPDBs() == null) {
                throw new BadRequestException();
            }
            else if (jobRequest.getContainerConfiguration().getNumberOfPDBs() < 1) {
                throw new BadRequestException();
            }
            if(NullOrEmpty.nullOrEmpty(jobRequest.getContainerConfiguration().getPDBAdministratorPassword())) {
                throw new BadRequestException();
            }
            if(NullOrEmpty.nullOrEmpty(jobRequest.getContainerConfiguration().getPdbName())) {
                throw new BadRequestException();
            }
        }
        // Runs even when a response file is given. If checkVersion returns false for the home's
        // version with arguments null and version 12, any container configuration is rejected.
        if (!VersionTracker.checkVersion(jobRequest.getOracleHome().version(), null, new Version("12")) && jobRequest.getContainerConfiguration() != null) {
            throw new BadRequestException(Reason.reason("request", new TranslatableMessage(DBAPIMessages.class, "DBCAInvalidCreateContainerDBParamaters", "Invalid request parameters")));
        }
    }

    private void reviewTemplateName(JobRequest jobRequest) throws BadRequestException {
        if (NullOrEmpty.nullOrEmpty(jobRequest.getTemplateName())) {
            throw new BadRequestException(Reason.reason("request", new TranslatableMessage(DBAPIMessages.class, "DBCATemplateNameRequired", "Invalid request parameters")));
        }
        // Lowercasing makes the suffix check case-insensitive, so General.DBC passes while
        // general.sql fails.
        String templateName = jobRequest.getTemplateName().toLowerCase();
        if(!templateName.endsWith(".dbc") && !templateName.endsWith(".dbt")) {
            throw new BadRequestException(Reason.reason("request", new TranslatableMessage(DBAPIMessages.class, "InvalidParameter", "Invalid request parameters", "template_name")));
        }
    }

    private void reviewGlobalDatabaseName(JobRequest jobRequest) throws BadRequestException {
        if(NullOrEmpty.nullOrEmpty(jobRequest.getGlobalDatabaseName())) {
            throw new BadRequestException(Reason.reason("request", new TranslatableMessage(DBAPIMessages.class, "DBCAGlobalDatabaseNameRequired", "Invalid request parameters")));
        }
        // The pattern is anchored at both ends, so find() tests the whole name. orcl.example and
        // db_1$ pass; 1orcl and my-db fail.
        Matcher matcher = GLOBAL_DATABASE_PATTERN.matcher(jobRequest.getGlobalDatabaseName());
        if(!matcher.find()) {
            throw new BadRequestException(Reason.reason("request", new TranslatableMessage(DBAPIMessages.class, "InvalidParameter", "Invalid request parameters", "global_database_name")));
        }
    }

    private void reviewDeleteJobRequest(JobRequest jobRequest) throws BadRequestException {
        reviewGlobalDatabaseName(jobRequest);
        reviewUsername(jobRequest);
        // This error reuses the message key for a missing SYSDBA password.
        if (NullOrEmpty.nullOrEmpty(jobRequest.getPassword())) {
            throw new BadRequestException(Reason.reason("request", new TranslatableMessage(DBAPIMessages.class, "DBCASysDBAPasswordRequired", "Invalid request parameters")));
        }
    }

    private void reviewUsername(JobRequest jobRequest) throws BadRequestException {
        if (NullOrEmpty.nullOrEmpty(jobRequest.getUsername())) {
            throw new BadRequestException(Reason.reason("request", new TranslatableMessage(DBAPIMessages.class, "DBCASysDBAUserNameRequired", "Invalid request parameters")));
        }
        // Rejects any name that contains a double or single quote; for example, sys passes and a'b
        // fails.
        Matcher matcher = USERNAME_PATTERN.matcher(jobRequest.getUsername());
        if(!matcher.find()) {
            throw new BadRequestException(Reason.reason("request", new TranslatableMessage(DBAPIMessages.class, "InvalidParameter", "Invalid request parameters", "username")));
        }
    }

    private final Pattern GLOBAL_DATABASE_PATTERN = Pattern.compile("^[a-zA-Z][a-zA-Z0-9_.$#]*$");
    private final Pattern USERNAME_PATTERN = Pattern.compile("^[^\"'\\n]+$");



}
