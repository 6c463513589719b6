package oracle.dbtools.rest.script.model;

import java.sql.ResultSet;

import oracle.dbtools.common.stmt.jdbc.BindableCallResults;
import oracle.dbtools.plugin.api.pagination.PaginationState;

/**
 * Abstraction of the results from a an SQLRequests execution
 */
public interface SQLResult{

  /**
   * Returned resultset if a query else will be null;
   * @return resultset of the query
   */
  public ResultSet getResultSet();

  /**
   * Returned throwable if an exception occurred during the execution of the SQL statement
   * @return throwable or null if nothing has occurred
   */
  public Throwable getThrowable();

  /**
   * Returned call result if a plsql block has been executed. This could return a resultset.
   * @return BindableCallResults or null if not a plsql block.
   */
  public BindableCallResults getCallResult();
  
  /**
   * Whether the request succeeded
   * @return true if successful, else false
   */
  public boolean isSuccesful();

  /**
   * @return an instance of the PaginationState to estimate total number of rows available on demand
   */
  public PaginationState getPaginationState();
  
  /**
   * If DML returns the results of executeBatch
   * @return number of rows DML has processed else null
   */
  public int[] getDMLResults();

  /********************************** Builder Sub Classes **********************************/
  /**
   * Layout of a Builder for the SQL Execution Results
   */
  public interface Builder{

    /*
     * Return an instance of the results.
     */
    public SQLResult build();
    
  }
}
