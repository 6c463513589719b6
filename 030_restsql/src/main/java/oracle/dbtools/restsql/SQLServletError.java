package oracle.dbtools.restsql;

import java.util.function.Consumer;
import java.util.logging.Level;

import oracle.dbtools.common.errors.ErrorCode;
import oracle.dbtools.common.errors.Problem;
import oracle.dbtools.common.errors.ProductErrorMessages;
import oracle.dbtools.common.http.HttpErrorCodes;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.version.Version;
import oracle.dbtools.http.HttpHeader;

/**
 * Add your errors here with the appropriate HTTP codes and Problem
 * definitions.
 */
enum SQLServletError {

  /**
   * The final argument is an offset from 24000. For example, CONTENT_TYPE_MISSING gives 24005,
   * which must match the ORDS_24005_* bundle keys.
   */
  CONTENT_TYPE_MISSING( HttpErrorCodes.BAD_REQUEST, Problem.TRACE, 5),
  ERROR_PARSING_SCRIPT( HttpErrorCodes.BAD_REQUEST, Problem.TRACE, 0),
  ERROR_READING_REQUEST_BODY( HttpErrorCodes.INTERNAL_SERVER_ERROR, Problem.SERVER_ERROR, 1),
  REQUEST_BODY_MISSING( HttpErrorCodes.BAD_REQUEST, Problem.TRACE, 2),
  SERVICE_DISABLED( HttpErrorCodes.SERVICE_UNAVAILABLE, Problem.AUDIT, 3),
  SQL_SCRIPT_STARTS_WITH_JSON( HttpErrorCodes.BAD_REQUEST, Problem.TRACE, 4);

  /**
   * Create a new error from the supplied parameters.
   *
   * @param httpStatusCode the corresponding HTTP error code
   * @param level the log level of the error
   * @param errorNumber the offset added to the error number prefix
   */
  private SQLServletError( ErrorCode httpStatusCode, Level level, int errorNumber) {
    this.errorCode = httpStatusCode;
    this.logLevel = level;
    this.errorNumber = ERROR_NUMBER_PREFIX + errorNumber;
  }

  /**
   * Convert to a {@link Problem.Instance.Builder} containing the error code, error message and log level
   *
   *
   * @return a {@link Problem.Instance.Builder} containing the error code,
   *         error message, log level.
   */
  Problem.Instance.Builder asProblemInstance() {
    return asProblemInstance(f -> {
    });
  }

  /**
   * Convert to a {@link Problem.Instance.Builder} containing the error code, error message and log level
   *
   * @param formatter formatter to rewrite the error message
   *
   * @return a {@link Problem.Instance.Builder} containing the error code,
   *         error message, log level.
   */
  Problem.Instance.Builder asProblemInstance(Consumer<ProductErrorMessages.Builder> formatter) {
    // The formatter runs before build(), so it can set the cause or other fields on top of the
    // per-error defaults.
    ProductErrorMessages.Builder b = productErrorMessage();
    formatter.accept(b);
    return Problem.builder(errorCode, logLevel).build().instance().using(b.build());
  }

  /**
   * Returns a message for the error.
   *
   * Each error has messages of the form <b>errorName</b>_<b>property</b>.
   * <ul>
   * <li>MESSAGE message text. Message parameters, identified by "{0}" etc, are replaced by
   * correspondingly numbered arguments supplied at runtime
   * <li>CAUSE the cause of the error.
   * <li>ACTION action to take in resolving the error.
   * </ul>
   *
   * @return the message
   */
  private ProductErrorMessages.Builder productErrorMessage() {

    // Looks up the ORDS_<number>_MESSAGE, _CAUSE and _ACTION entries; the switch below fills their
    // placeholders.
    ProductErrorMessages.Builder b = ProductErrorMessages.from(SQLMessages.class, errorNumber);

    switch (this) {
      case SERVICE_DISABLED:
          // The action arguments name the setting, the value to set it to, and the product.
          b.action("restEnabledSql.active", "true", Version.INSTANCE.getProductName());
        break;
      case SQL_SCRIPT_STARTS_WITH_JSON:
          b.cause(HttpHeader.CONTENT_TYPE.text(), ContentTypes.SQL.mediaType())
              .action(HttpHeader.CONTENT_TYPE.text(), ContentTypes.SQL.mediaType(), ContentTypes.JSON.mediaType());
        break;
      case CONTENT_TYPE_MISSING:
          b.message(HttpHeader.CONTENT_TYPE.text())
              .cause(HttpHeader.CONTENT_TYPE.text())
              .action(HttpHeader.CONTENT_TYPE.text(), ContentTypes.SQL.mediaType(), ContentTypes.JSON.mediaType());
          break;
      default:
        break;
    }
    return b;
  }
  
  private final ErrorCode errorCode;
  private final int errorNumber;
  private final Level logLevel;

  /**
   * Offsets must stay unique; two constants with the same offset would share the same message
   * keys.
   */
  private static final int ERROR_NUMBER_PREFIX = 24000; 
}
