package oracle.dbtools.dbapi.dbca;

import oracle.dbtools.common.environment.OracleHome;
import oracle.dbtools.http.errors.ServletResponseException;

/**
 * Submits database creation and deletion jobs, run by the database configuration assistant (dbca)
 * of an Oracle home, and answers the id of the submitted job.
 */
public interface JobRequestHandler {

    /**
     * Answers the id of the submitted job; failures reach the client through the
     * ServletResponseException thrown.
     */
    String submitCreateDatabaseJob(OracleHome oracleHome, JobRequest jobRequest) throws ServletResponseException;

    String submitDeleteDatabaseJob(OracleHome oracleHome, JobRequest jobRequest) throws ServletResponseException;
}
