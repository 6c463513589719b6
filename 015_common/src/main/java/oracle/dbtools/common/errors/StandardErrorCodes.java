package oracle.dbtools.common.errors;

import oracle.dbtools.common.CommonMessages;
import oracle.dbtools.common.http.HttpErrorCodes;
import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * Common error codes.
 * 
 * NOTE: Avoid adding product specific error codes to this enum **even** through multiple products would use them.
 * If errors are added that apply to very specific products then the likelihood products can reuse the componentry is
 * reduced.
 *
 */
public enum StandardErrorCodes implements ErrorCode {

    /** Server could not decode the request because of bad syntax. */
    CANNOT_PARSE_REQUEST(HttpErrorCodes.BAD_REQUEST, "CannotParseRequest"),

    /**
     * A general error code to indicate a conflict. Note that rather than using this error code it may (often) be
     * preferable to quantify the error to the correct one. For example: {@link #INCORRECT_STATE}.
     */
    CONFLICT(HttpErrorCodes.CONFLICT),

    /** State of the resource does not allow the requested operation. */
    INCORRECT_STATE(HttpErrorCodes.CONFLICT, "IncorrectState"),

    /**
     * Only to be used for surprises such as NullPointer and unknown or un-expected problems.
     */
    INTERNAL_ERROR(HttpErrorCodes.INTERNAL_SERVER_ERROR, "InternalError"),

    /**
     * One or more parameters in the request is invalid. For example, the value is syntactically incorrect or the
     * itself being invalid, or invalid in combination with other inputs.
     */
    INVALID_PARAMETER(HttpErrorCodes.BAD_REQUEST, "InvalidParameter"),

    /**
     * A retry token was invalidated.
     */
    INVALIDATED_RETRY_TOKEN(HttpErrorCodes.CONFLICT, "InvalidateRetryToken"),

    /**
     * The capacity provided by a product has been exceeded or a sensible consistency limit prevents a request from
     * being processed.
     * 
     * Note: Prefer {@link #QUOTA_EXCEEDED} when a fixed limit has been allocated.
     * 
     */
    LIMIT_EXCEEDED(HttpErrorCodes.BAD_REQUEST, "LimitExceeded"),

    /** A required parameter is missing from the request. */
    MISSING_PARAMETER(HttpErrorCodes.BAD_REQUEST, "MissingParameter"),

    /** If-Match had values but nothing matched */
    NO_ETAG_MATCH(HttpErrorCodes.PRECONDITION_FAILED, "NoEtagMatch"),

    /**
     * No credentials were passed with the request and the requested operation requires authentication.
     */
    NOT_AUTHENTICATED(HttpErrorCodes.UNAUTHORIZED, "NotAuthenticated"),

    /**
     * Not authorized to access the resource or the resource does not exist.
     */
    NOT_AUTHORIZED_OR_NOT_FOUND(HttpErrorCodes.NOT_FOUND, "NotAuthorizedOrNotFound"),

    /**
     * All of the provided credentials did not have access to a resource or controlling resource with the provided
     * identifier and the target resource could have existed.
     */
    NOT_AUTHORIZED_OR_RESOURCE_ALREADY_EXISTS(HttpErrorCodes.CONFLICT, "NotAuthorizedOrResourceAlreadyExists"),

    /**
     * An allocated quota has been exceeded.
     */
    QUOTA_EXCEEDED(HttpErrorCodes.BAD_REQUEST, "QuotaExceeded"),

    /**
     * The client has access to requested resource but a related resource denies access to the operations being
     * requested of the resource. Or the related resource doesn't exist.
     */
    RELATED_RESOURCE_NOT_AUTHORIZED(HttpErrorCodes.BAD_REQUEST, "RelatedResourceNotAuthorized"),

    /**
     * Capacity isn't available for requested operation.
     */
    SE_OUT_OF_CAPACITY(HttpErrorCodes.BAD_REQUEST, "SeOutOfCapacity"),

    /**
     * Too many requests were made.
     */
    TOO_MANY_REQUESTS(HttpErrorCodes.TOO_MANY_REQUESTS),

    /**
     * The input data could be interpreted but is "semantically erroneous" or does not conform to constraints. See also
     * {@link #INVALID_PARAMETER}.
     */
    UNPROCESSABLE_ENTITY(HttpErrorCodes.UNPROCESSABLE_ENTITY),

    /**
     * Every constant wraps a delegate ErrorCode. Behaviour comes from the delegate, while equality
     * stays enum identity.
     */
    ;

    @Override
    public String code() {
        // equals and hashCode are not delegated, so a constant never equals the ErrorCodeImpl it
        // wraps or any other with the same values.
        return delegate.code();
    }

    @Override
    public Translatable message() {
        return delegate.message();
    }

    @Override
    public int statusCode() {
        return delegate.statusCode();
    }

    @Override
    public String toString() {
        // Returns the delegate's text, not the constant name, so name() is the way to get the enum
        // identifier.
        return delegate.toString();
    }

    @Override
    public ErrorCode with(String code, Translatable message) {
        // Returns a plain ErrorCode, not a constant of this enum. The delegate's status code is
        // kept.
        return delegate.with(code, message);
    }

    /**
     * Constructor.
     * 
     * @param delegate
     *            delegate for this error.
     */
    private StandardErrorCodes(ErrorCode delegate) {
        // For constants given only an HttpErrorCodes value, that value is itself the delegate, so
        // their code and message come from it.
        this.delegate = delegate;
    }

    /**
     * Use the status code of the HTTP error with the given code and its message.
     * 
     * @param httpErrorCode
     *            HTTP error to derive from
     * @param code
     *            code
     */
    private StandardErrorCodes(HttpErrorCodes httpErrorCode, String code) {
        // The code string doubles as the message key. For example, "InvalidParameter" is looked up
        // in CommonMessages under that same id.
        this(httpErrorCode.with(code, message(code)));
    }

    /**
     * Resource bundle where all the message come from.
     * 
     * @param id
     *            Name of message.
     * @return translatable.
     */
    static private Translatable message(String id) {
        // Runs from the constructors while constants are being created, so it must not read static
        // fields of this enum, which are not yet set at that point.
        return CommonMessages.from(id);
    }

    /** Delegate error code. */
    private final ErrorCode delegate;
}
