/*
 * Holds a parsed script as an ordered, non-empty list of SQLProcess objects, each of which
 * iterates over SQLRequests. The Builder collects processes and an optional version, and build()
 * runs the private constructor. That constructor rejects a script with no processes and then
 * requires the first request of the first process to have a non-blank first statement, throwing
 * InputRecognitionException otherwise. Iteration and getResponseFormat afterwards read only the
 * stored list.
 */
package oracle.dbtools.rest.script.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.dbtools.common.util.Collections;
import oracle.dbtools.common.utils.Version;
import oracle.dbtools.rest.script.InputRecognitionException;

/**
 * The necessary components for building up a valid Script
 */
public class ScriptImpl implements Script {
 
  private final List<SQLProcess> sqlProcesses;
  private final String firstSQLStatement;
  private final Version version;
  
  private ScriptImpl(final Builder builder) throws InputRecognitionException{
    // Checked first so that validateFirstSQLStatement can rely on index 0 existing.
    if(builder.sqlProcesses == null || builder.sqlProcesses.size() == 0){
      throw new InputRecognitionException("no sqlrequests have been added to this script");
    }
    
    this.sqlProcesses = Collections.unmodifiableList(builder.sqlProcesses);
    this.firstSQLStatement = validateFirstSQLStatement(this.sqlProcesses);
    this.version = builder.version;
  }
 
  private String validateFirstSQLStatement(List<SQLProcess> sqlProcesses) throws InputRecognitionException{
    String firstSQLStatement = null;
    try{
      // Walks process 0, then its first request, then statement 0. An empty process
      // (NoSuchElementException), an empty statement list, or a null along the way all land in the
      // catch and are rethrown with the cause attached.
      firstSQLStatement = sqlProcesses.get(0).iterator().next().getSQLs().get(0);
    } catch (final Throwable t){
    	throw new InputRecognitionException("The first sql statement cannot be found", t);  
    }
    // A statement of only whitespace, such as "  ", trims to an empty string and is rejected just
    // like null.
    if(firstSQLStatement != null && !firstSQLStatement.trim().equals("")){
      return firstSQLStatement;
    }
    throw new InputRecognitionException("no sql statement exists");  
  }

  /**
   * @return iterator of SQLProcesses.
   */
  @Override
  public Iterator<SQLProcess> iterator(){
    return sqlProcesses.iterator();
  }

  /** 
   * {@inheritDoc}
   */
  @Override
  public Version getVersion(){
    return version;
  }
  
  /** 
   * {@inheritDoc}
   */
  @Override
  public ResponseFormat getResponseFormat(){
    // Returns the response format of the first request found, skipping processes that have no
    // requests; if no process has any request, a default ResponseFormat is built.
    for(SQLProcess sqlProcess : sqlProcesses){
      final Iterator<SQLRequest> itSQLRequest = sqlProcess.iterator();
      if(itSQLRequest.hasNext()){
        SQLRequest sqlRequest = itSQLRequest.next();
        return sqlRequest.getResponseFormat();
      }
    }
    return new ResponseFormatImpl.Builder().build();
  }
  
  /** 
   * {@inheritDoc}
   */
  @Override
  public String getFirstSQLStatement(){
    return firstSQLStatement;
  }
  
  /********************************** Builder Sub Classes **********************************/

  public static class Builder implements Script.Builder{

    private List<SQLProcess> sqlProcesses;
    private Version version;

    private final static int MAXSQLPROCESS = 1000;
    
    @Override
    public Script build() throws InputRecognitionException{
      return new ScriptImpl(this);
    }

    @Override
    public Builder addSQLProcess(final SQLProcess sqlProcess){
      // The list is created on the first add, so a builder with no processes keeps a null list,
      // which the constructor rejects at build time.
      if(sqlProcesses == null){
        this.sqlProcesses = new ArrayList<SQLProcess>();
      } 
      this.sqlProcesses.add(sqlProcess);
      return this;
    }
    
    @Override
    public Builder version(final Version version){
      this.version = version;
      return this;
    }
  }
  

}
