package oracle.dbtools.restsql;

import java.io.IOException;
import java.sql.SQLException;

/**
 * An exception that signals that a transaction could not be committed.
 */
public class CommitException extends IOException {

  private static final long serialVersionUID = -7100720777219644219L;

  /**
   * Wraps the SQL failure as the cause, so callers handling IOException also catch failed commits.
   */
  public CommitException(SQLException sqlException) {
    super(sqlException);
  }
  
  

}
