package oracle.dbtools.json;

import java.io.IOException;

import oracle.dbtools.plugin.api.json.JSONIOException;

/**
 * Lets write methods that cannot declare IOException report it, keeping the original as the cause.
 */
class JSONIOExceptionImpl extends JSONIOException
{ 
  /** generated Serial Version UID **/
  private static final long serialVersionUID = -6362859518117636965L;

  /**
   * Instantiates a new JSON I/O exception impl.
   *
   * @param cause
   *          the cause
   */
  public JSONIOExceptionImpl(IOException cause)
  {
    super(cause);
  }

  /**
   * Wraps an IOException in a JSON I/O exception.
   *
   * @param cause
   *          the cause
   * @return the JSON i/o exception
   */
  static JSONIOException wrap(final IOException cause)
  {
      // Used by the formatter wherever an append or flush fails.
      return new JSONIOExceptionImpl(cause);

  }

}
