package oracle.dbtools.rest.script;

import javax.servlet.ServletException;

/**
 * A request body that cannot be read as a script: no statement, or a form the recognizer does not
 * understand.
 */
public class InputRecognitionException extends ServletException {

  private static final long serialVersionUID = 1L;

  public InputRecognitionException(String message) {
    super(message);
  }

  /**
   * The cause is the failure that stopped reading, such as an I/O or parse error.
   */
  public InputRecognitionException(String message, Throwable cause) {
    super(message, cause);
  }
}
