package oracle.dbtools.apex;

/**
 * Provides helpers for HTTP error status codes.
 * 
 */
public abstract class ErrorResponses
{
  private ErrorResponses()
  {
    super();
  }

  /**
   * Returns a boolean indication as to whether the status indicates an error response.
   * 
   * @param status
   *          the HTTP status code
   * @return true if the status is in the 4xx or 5xx range
   */
  public static boolean isError( final int status )
  {
    // Both ends are inclusive: 400 and 599 count as errors, 399 and 600 do not.
    return status >= 400 && status <= 599;
  }
}
