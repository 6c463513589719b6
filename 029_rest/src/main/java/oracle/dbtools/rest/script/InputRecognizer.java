package oracle.dbtools.rest.script;

import oracle.dbtools.rest.script.model.Script;

/**
 * Reads a script (its processes, requests, binds and response format) from one form of input.
 */
public interface InputRecognizer {

  /**
   * @return the script the input holds
   * @throws InputRecognitionException when the input holds no script
   */
  Script getScript() throws InputRecognitionException;
}
