package oracle.dbtools.apex;

import oracle.dbtools.common.TranslatableMessage;

/**
 * Callbacks for turning a failed request into an HTTP error response.
 */
public interface ErrorResponse
{
  /**
   * Handles unexpected errors.
   * 
   * @param throwable
   *          the error
   */
  void internalError( Throwable throwable );

  /**
   * Maps an HTTP error status to an 'appropriate' handler.
   * 
   * @param status
   *          the HTTP status code
   */
  void error( int status );

  /**
   * Handles service unavailable errors.
   * 
   * @param throwable
   *          the exception
   */
  void serviceUnavailable( Throwable throwable );

  /**
   * Handles failed requests for invalid HTTP methods.
   * 
   */
  void methodNotAllowed( String method, String... allowedMethods );

  /**
   * Handles invalid requests and parameters.
   * 
   * @param message
   *          the error message
   * @param translatableMessage
   *          a translatable message for the error response
   */
  void badRequest( String message, TranslatableMessage translatableMessage );

  /**
   * Handles requests that fail to match any mapping.
   */
  void notFound();

  /**
   * Handles requests that result in an item not found.
   * 
   * @param throwable
   *          the cause of the failure
   */
  void notFound( Throwable throwable );
}
