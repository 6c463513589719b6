/*
 * Carries the outcome of executing a SQL request: a success or failure state, plus whichever of a
 * result set, call results, DML batch counts, throwable and pagination state apply. Values are set
 * through the chained Builder and copied once into final fields by build(), with no validation, so
 * any part never set is null. The object also owns the resources behind its result set, and
 * close() releases them, so callers must finish reading getResultSet() before closing.
 */
package oracle.dbtools.rest.script.model;

import java.io.Closeable;
import java.sql.ResultSet;

import oracle.dbtools.common.stmt.jdbc.BindableCallResults;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.plugin.api.pagination.PaginationContext;
import oracle.dbtools.plugin.api.pagination.PaginationState;

/**
 * Representation of the results from a SQLRequest. 
 */
public class SQLResultImpl implements SQLResult, Closeable {

  private final ResultState resultState;
  private final ResultSet rs;
  /**
   * The object that produced or holds rs, which close() releases together with rs.
   */
  private final AutoCloseable resultOwner;
  private final BindableCallResults callResults;
  private final Throwable throwable;
  private final PaginationContext pc;
  private final PaginationState paginationState;
  private final int [] dmlResults;
  
  public enum ResultState{
    SUCCESSFUL,
    FAILED
  }
  
  private SQLResultImpl(final Builder builder){
    this.resultState = builder.resultState;
    this.resultOwner = builder.resultOwner;
    this.callResults = builder.callResults;
    this.rs = builder.rs;
    this.throwable = builder.throwable;
    this.pc = builder.pc;
    this.paginationState = builder.paginationState;
    this.dmlResults = builder.dmlResults;
  }
  
  @Override
  public void close(){
    // Closes the owner and the result set in a single Closeables call; neither should be used
    // afterwards.
    Closeables.close(resultOwner, rs);
  }

  @Override
  public ResultSet getResultSet(){
    return rs;
  }

  @Override
  public BindableCallResults getCallResult() {
    return callResults;
  }
  
  @Override
  public Throwable getThrowable() {
    return throwable;
  }

  @Override
  public boolean isSuccesful() {
    // A null resultState, left by a builder that never called resultState(), counts as failure.
    if(this.resultState == ResultState.SUCCESSFUL){
      return true;
    }
    return false;
  }

  @Override
  public PaginationState getPaginationState() {
    return paginationState;
  }

  @Override
  public int[] getDMLResults() {
    // Returns the stored array itself, not a copy, so a caller's changes to it show in this
    // result.
    return dmlResults;
  }
  
  public static class Builder implements SQLResult.Builder{

    private ResultState resultState;
    private ResultSet rs;
    private AutoCloseable resultOwner;
    private BindableCallResults callResults;
    private Throwable throwable;
    private PaginationContext pc;
    private PaginationState paginationState;
    private int [] dmlResults;

    @Override
    public SQLResult build() {
      return new SQLResultImpl(this);
    }
    
    public Builder resultState(final ResultState resultState){
      this.resultState = resultState;
      return this;
    }
    
    public Builder resultSet(final ResultSet rs){
      this.rs = rs;
      return this;
    }
    
    public Builder resultOwner(final AutoCloseable resultOwner){
      this.resultOwner = resultOwner;
      return this;
    }

    public Builder callResults(final BindableCallResults callResults){
      this.callResults = callResults;
      return this;
    }

    public Builder throwable(final Throwable throwable){
      this.throwable = throwable;
      return this;
    }

    public Builder paginationContext(final PaginationContext pc){
      this.pc = pc;
      return this;
    }
    
    public Builder paginationState(final PaginationState paginationState){
      this.paginationState = paginationState;
      return this;
    }
    
    public Builder dmlResults(final int [] dmlResults){
      this.dmlResults = dmlResults;
      return this;
    }
    
  }



}
