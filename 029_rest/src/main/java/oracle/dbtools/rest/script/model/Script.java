package oracle.dbtools.rest.script.model;

import oracle.dbtools.common.utils.Version;
import oracle.dbtools.rest.script.InputRecognitionException;

/**
 * Layout of a parsed input Script.
 */
public interface Script extends Iterable<SQLProcess>{

  /**
   * @return version of the extra format for this file.
   */
  public Version getVersion();
  
  /**
   * @return Some file types include the output format (e.g. text, json formatted text etc).
   */
  public ResponseFormat getResponseFormat();
  
  /**
   * @return first SQL statement in a file.
   */
  public String getFirstSQLStatement();
  
  /********************************** Builder Sub Classes **********************************/
  /**
   * Layout of a Builder for the input SQL script
   */
  public interface Builder{

    /*
     * Return an instance of the materialized object.
     */
    public Script build() throws InputRecognitionException;
    
    /**
     * add a SQLProcess.
     * @return this Builder.
     */
    public Builder addSQLProcess(final SQLProcess sqlProcess);

    /**
     * set the version.
     * @return this Builder.
     */
    public Builder version(final Version version);

  }
}
